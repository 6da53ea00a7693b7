package com.zalleno.mobile.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * All sizes pass through metrics instead of fixed dp or sp. Callers may pass their own Metrics;
 * the default comes from LocalMetrics.
 */
@Composable
public fun RocoLogo(
    showWordmark: Boolean,
    metrics: Metrics = LocalMetrics.current,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(metrics.dp(44)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(Roco.violet, Roco.cyan))),
            )
            // Box draws its children in declaration order, so this letter must come after the
            // gradient circle or the circle would cover it.
            Text(
                text = "R",
                color = Color.White,
                fontSize = metrics.sp(24),
                fontWeight = FontWeight.Bold,
                letterSpacing = metrics.sp(-1),
            )
        }
        if (showWordmark) {
            // The gap sits inside the condition so that the badge alone leaves no trailing space.
            Spacer(Modifier.width(metrics.dp(14)))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // maxLines = 1 keeps the wordmark from wrapping.
                Text("ROCOFLEX", color = Roco.ink, fontSize = metrics.sp(18), fontWeight = FontWeight.Bold, letterSpacing = metrics.sp(-0.2), maxLines = 1)
                Text("TV", color = Roco.faint, fontSize = metrics.sp(9), fontWeight = FontWeight.SemiBold, letterSpacing = metrics.sp(3.2))
            }
        }
    }
}
