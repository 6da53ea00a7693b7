package com.zalleno.mobile.tv

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight

// Labelled buttons with an optional leading icon; they scale up slightly when focused.
@Composable
fun PrimaryButton(
    label: String,
    leadingIcon: ImageVector?,
    focused: Boolean,
    onClick: () -> Unit,
) {
    val m        = LocalMetrics.current
    val shape    = RoundedCornerShape(m.dp(9))
    // Focus scales the button up by 4.5% over 150 ms, so a 200 dp wide button draws about 209 dp
    // wide.
    val scale by animateFloatAsState(if (focused) 1.045f else 1f, tween(150), label = "primaryScale")

    // Scaling happens in the graphics layer, so layout size never changes and neighbours don't
    // shift. The clip comes before the background so the fill follows the rounded shape.
    Row(
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(shape)
            .background(if (focused) Color.White else Color.White.copy(alpha = 0.92f))
            .border(m.dp(2.4), if (focused) Color.White else Color.Transparent, shape)
            .padding(horizontal = m.dp(22), vertical = m.dp(12)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leadingIcon != null) {
            // The icon has no content description because the label text carries the meaning.
            Icon(leadingIcon, null, modifier = Modifier.size(m.dp(17)), tint = Roco.base)
            Spacer(Modifier.width(m.dp(9)))
        }
        // The label stays on one line, so a long label is clipped rather than wrapped.
        Text(label, fontSize = m.sp(14), fontWeight = FontWeight.Bold, color = Roco.base, maxLines = 1)
    }
}

@Composable
fun GhostButton(
    label: String,
    leadingIcon: ImageVector?,
    focused: Boolean,
    onClick: () -> Unit,
) {
    val m        = LocalMetrics.current
    val shape    = RoundedCornerShape(m.dp(9))
    val scale by animateFloatAsState(if (focused) 1.045f else 1f, tween(150), label = "ghostScale")
    // The fill animates with the same 150 ms tween as the scale, while the border width and colour
    // switch at once.
    val bg by animateColorAsState(
        if (focused) Color.White else Color.White.copy(alpha = 0.10f),
        tween(150), label = "ghostBg"
    )

    Row(
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(shape)
            .background(bg)
            .border(
                if (focused) m.dp(2.4) else m.dp(1),
                if (focused) Color.White else Roco.line,
                shape
            )
            .padding(horizontal = m.dp(20), vertical = m.dp(12)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (leadingIcon != null) {
            // Icon and text switch to Roco.base when focused because the fill turns opaque white.
            Icon(leadingIcon, null, modifier = Modifier.size(m.dp(17)),
                tint = if (focused) Roco.base else Roco.ink)
            Spacer(Modifier.width(m.dp(9)))
        }
        Text(label, fontSize = m.sp(14), fontWeight = FontWeight.SemiBold,
            color = if (focused) Roco.base else Roco.ink, maxLines = 1)
    }
}
