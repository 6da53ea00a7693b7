package com.zalleno.mobile.tv

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
fun NavigationRail(
    selected: Screen,
    expanded: Boolean,
    selectedIndex: Int,
    onPick: (Int) -> Unit,
    items: List<Screen>,
) {
    val m = LocalMetrics.current
    // Slides between 88 and 238 scaled dp over 220 ms whenever expanded flips.
    val width by animateDpAsState(
        targetValue = if (expanded) m.dp(238) else m.dp(88),
        animationSpec = tween(220),
        label = "railWidth",
    )

    Column(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .background(Roco.base.copy(alpha = 0.96f))
            .padding(top = m.dp(30)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .height(m.dp(56)),
            contentAlignment = Alignment.Center,
        ) {
            RocoLogo(expanded)
        }

        Spacer(modifier = Modifier.height(m.dp(26)))

        items.forEachIndexed { index, screen ->
            val railSelected = expanded && index == selectedIndex
            RailEntry(
                label = screen.label,
                vector = screenIcon(screen),
                expanded = expanded,
                isSelected = screen == selected,
                isIndexSelected = railSelected,
                onClick = remember(onPick, index) { { onPick(index) } },
            )
        }

        // Takes the leftover height so the back hint sits at the bottom.
        Spacer(modifier = Modifier.weight(1f))

        if (expanded) {
            Text(
                text = "Atrás: volver",
                modifier = Modifier.padding(bottom = m.dp(22)),
                color = Roco.faint,
                fontSize = m.sp(10),
            )
        }
    }
}

/**
 * With no else branch, every Screen value must be listed here, so a new screen needs its icon
 * added.
 */
private fun screenIcon(screen: Screen): ImageVector = when (screen) {
    Screen.HOME -> TvIcons.Home
    Screen.MOVIE -> TvIcons.Clapper
    Screen.TV -> TvIcons.Tv
    Screen.ANIME -> TvIcons.Sparkle
    Screen.NOVEL -> TvIcons.Book
    Screen.CHANNEL -> TvIcons.Broadcast
    Screen.SAVED -> TvIcons.Bookmark
}
