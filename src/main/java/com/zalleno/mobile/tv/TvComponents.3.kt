package com.zalleno.mobile.tv

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RailEntry(
    label: String,
    icon: ImageVector,
    expanded: Boolean,
    hovered: Boolean,
    focused: Boolean,
    onClick: () -> Unit,
) {
    val m = LocalMetrics.current
    val rowShape = RoundedCornerShape(m.dp(12))
    // Focus and hover lift the background; idle is transparent.
    val rowBg by animateColorAsState(
        targetValue =
            when {
                // Checked before hover so a focused entry never shows the weaker hover fill.
                focused -> Color.White.copy(alpha = 0.16f)
                hovered -> Color.White.copy(alpha = 0.06f)
                else -> Color.Transparent
            },
        animationSpec = tween(150),
        label = "railBg",
    )
    // Icon and label stay quiet until the entry is focused or hovered.
    val quiet = !focused && !hovered
    val contentColor = if (quiet) Roco.quiet else Roco.ink
    val outerPad = m.dp(10)
    // Focus wins over hover when both are true, giving a thicker white outline instead of the thin
    // line.
    val rowBorder = if (focused) Modifier.border(m.dp(1.6), Color.White, rowShape) else if (hovered) Modifier.border(m.dp(1), Roco.line, rowShape) else Modifier
    // Outer padding comes before clip so the gap between entries stays unpainted; clip precedes
    // background so the fill follows the rounded shape, and the inner padding last keeps content
    // inside the border.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = outerPad, vertical = m.dp(3))
                .clip(rowShape)
                .background(rowBg)
                .then(rowBorder)
                .padding(horizontal = if (expanded) m.dp(16) else m.dp(0), vertical = m.dp(13)),
        horizontalArrangement = if (expanded) Arrangement.Start else Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label doubles as the content description because the visible text disappears when
        // the rail is collapsed.
        Icon(
            icon,
            contentDescription = label,
            modifier = Modifier.size(m.dp(21)),
            tint = contentColor,
        )
        if (expanded) {
            Spacer(Modifier.width(m.dp(14)))
            Text(label, color = contentColor, fontSize = m.sp(14), fontWeight = if (quiet) FontWeight.Medium else FontWeight.SemiBold, maxLines = 1)
        }
    }
}
