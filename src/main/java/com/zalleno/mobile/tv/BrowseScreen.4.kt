package com.zalleno.mobile.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.zalleno.mobile.data.Episode
import kotlin.ranges.coerceAtMost

// Fades the trailing [edge] of the content from transparent into [color].
private fun Modifier.edgeFade(edge: Dp, color: Color): Modifier = drawWithContent {
    // Content is drawn first so the gradient rectangle paints over it rather than under it.
    drawContent()
    // Caps the fade at the content width so the gradient start never goes left of zero; a 48px
    // edge on 30px-wide content fades the whole width, from 0 to 30.
    val px = edge.toPx().coerceAtMost(size.width)
    drawRect(
        brush = Brush.horizontalGradient(listOf(Color.Transparent, color), size.width - px, size.width),
        topLeft = Offset(size.width - px, 0f),
        size = Size(px, size.height)
    )
}

@Composable
private fun InfoSeasonChip(label: String, selected: Boolean, inProgress: Boolean) {
    val s = LocalMetrics.current
    val shape = RoundedCornerShape(s.dp(8))
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = Modifier
            .clip(shape)
            .background(
                when {
                    // Selection wins over in-progress; the text colours below switch to Roco.base
                    // whenever this white background applies.
                    selected -> Color.White
                    inProgress -> Color.White.copy(alpha = 0.16f)
                    else -> Color.White.copy(alpha = 0.08f)
                }
            )
            .border(
                width = if (selected) s.dp(2.2) else s.dp(1),
                color = if (selected) Color.White else if (inProgress) Color.White.copy(alpha = 0.55f) else Roco.line,
                shape = shape
            )
            .padding(horizontal = s.dp(18), vertical = s.dp(9))
    ) {
        Text(label, color = if (selected) Roco.base else Roco.ink, fontSize = s.sp(17), fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun InfoEpisodeChip(episode: Episode, selected: Boolean, inProgress: Boolean) {
    val s = LocalMetrics.current
    val shape = RoundedCornerShape(s.dp(9))
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .width(s.dp(132))
            .clip(shape)
            .background(
                when {
                    // Unlike the season chip, in-progress changes only the background here; the
                    // border stays Roco.line unless selected.
                    selected -> Color.White
                    inProgress -> Color.White.copy(alpha = 0.17f)
                    else -> Color.White.copy(alpha = 0.08f)
                }
            )
            .border(
                width = if (selected) s.dp(2.2) else s.dp(1),
                color = if (selected) Color.White else Roco.line,
                shape = shape
            )
            .padding(horizontal = s.dp(10), vertical = s.dp(8))
    ) {
        Text(
            text = "Capítulo ${episode.episode}",
            color = if (selected) Roco.base else Roco.ink,
            fontSize = s.sp(17),
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        // Names that only repeat the episode number are not shown as a subtitle.
        val subtitle = when {
            // In-progress status takes priority over any episode name as the subtitle.
            inProgress -> "En curso"
            // Blank names are dropped too; null becomes an empty string below, which hides the
            // subtitle row.
            episode.name.isBlank() || episode.name.equals("Episodio ${episode.episode}", ignoreCase = true) || episode.name.equals("Capítulo ${episode.episode}", ignoreCase = true) -> null
            else -> episode.name
        }.orEmpty()
        // Without a subtitle the spacer is skipped as well, so the chip holds only the title line.
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.height(s.dp(2)))
            Text(
                text = subtitle,
                color = if (selected) Roco.base.copy(alpha = 0.7f) else Roco.quiet,
                fontSize = s.sp(13),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
