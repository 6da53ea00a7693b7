package com.zalleno.mobile.tv

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// Section heading; a positive count is shown beside the title.
@Composable
fun SectionHeader(title: String, count: Int? = null) {
    val m = LocalMetrics.current
    Row(
        Modifier.padding(start = m.dp(56), top = m.dp(24), end = m.dp(56), bottom = m.dp(10)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Both texts align by baseline, so the smaller count sits on the title's baseline rather
        // than at the top.
        Text(title, color = Roco.ink, style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.alignByBaseline())
        // A null, zero or negative count shows nothing, not even the spacer.
        if (count != null && count > 0) {
            Spacer(Modifier.width(m.dp(10)))
            Text(count.toString(), color = Roco.faint, fontSize = m.sp(12),
                modifier = Modifier.alignByBaseline())
        }
    }
}

// Chip whose background and border follow its selected and active states.
@Composable
fun Chip(label: String, selected: Boolean, active: Boolean) {
    val m = LocalMetrics.current
    val shape = RoundedCornerShape(m.dp(20))
    // Active wins over selected. Fill steps from 5% white to 16% to solid white, animated over 140
    // ms.
    val bg by animateColorAsState(
        if (active) Color.White else if (selected) Color.White.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.05f),
        animationSpec = tween(140), label = "chipBg",
    )
    // Modifier order matters: the end padding sits outside the clip, leaving an unfilled gap after
    // each chip. Clipping before the background rounds the fill. The last padding is inside the
    // border.
    Text(
        label,
        modifier = Modifier.padding(end = m.dp(10)).clip(shape).background(bg)
            .then(
                if (active) Modifier.border(m.dp(2), Color.White, shape)
                else Modifier.border(m.dp(1), if (selected) Roco.line else Color.Transparent, shape)
            )
            .padding(horizontal = m.dp(16), vertical = m.dp(9)),
        color = if (active) Roco.base else Roco.ink,
        fontSize = m.sp(12),
        fontWeight = if (selected || active) FontWeight.SemiBold else FontWeight.Medium,
        maxLines = 1,
    )
}
