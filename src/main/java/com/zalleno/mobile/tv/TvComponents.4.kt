package com.zalleno.mobile.tv

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

@Composable
fun TopBar(
    title: String,
    subtitle: String,
    searchLabel: String,
    searchFocused: Boolean,
    onSearch: () -> Unit,
) {
    val m = LocalMetrics.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = m.dp(56), vertical = m.dp(22)),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) + Ellipsis keeps long titles from running into the search pill.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = Roco.ink,
                style = MaterialTheme.typography.headlineLarge,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = subtitle,
                color = Roco.quiet,
                fontSize = m.sp(12),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The pill has no weight, so it keeps its own width and the title column takes the rest.
        SearchPill(label = searchLabel, focused = searchFocused, onClick = onSearch)
    }
}

@Composable
fun SearchPill(label: String, focused: Boolean, onClick: () -> Unit) {
    val m = LocalMetrics.current
    val shape = RoundedCornerShape(m.dp(24))
    // Only the background fades, over 150 ms; the icon and label colours in fg switch at once,
    // without animation.
    val bg = animateColorAsState(if (focused) Color.White else Color.White.copy(alpha = 0.08f),
        tween(150), label = "searchBg")
    // The dark base colour sits on the white focused fill, and ink on the faint unfocused fill, so
    // contrast holds in both states.
    val fg = if (focused) Roco.base else Roco.ink
    // clip comes before background so the fill follows the rounded shape; padding comes last so it
    // insets the content inside the border. Focus also thickens the border from 1 to 2.4 and turns
    // it white.
    val base = Modifier
        .clip(shape)
        .background(bg.value)
        .then(if (focused) Modifier.border(m.dp(2.4), Color.White, shape)
              else Modifier.border(m.dp(1), Roco.line, shape))
        .padding(horizontal = m.dp(16), vertical = m.dp(10))
    Row(
        modifier = base,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The description is null because the label beside the icon carries the meaning.
        Icon(TvIcons.search, null, modifier = Modifier.size(m.dp(17)), tint = fg)
        Spacer(Modifier.width(m.dp(10)))
        Text(
            text = label,
            color = fg,
            fontSize = m.sp(12.5),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
