package com.zalleno.mobile.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/**
 * Draws the detail overlay for one title from controller state. Focus is never taken from Compose;
 * each button is shown as focused by comparing the controller's zone, column and index fields.
 */
@Composable
private fun InfoPanel(c: BrowseController, st: InfoState) {
    val m = LocalMetrics.current
    // Read so that changes to the favorites list recompose the panel.
    c.favoritesVersion
    val isFav = c.isFavorite(st.title)
    val seasons = st.seasons
    // infoSeason is an index into seasons, not a season number. If it is out of range this is null
    // and the episode list is empty.
    val seasonNum = seasons.getOrNull(c.infoSeason)
    val episodes = seasonNum?.let { st.episodesOf(it) }.orEmpty()
    // This is null when infoEpisode is out of range or the season has no episodes. The play button
    // then drops the season/episode suffix.
    val episode = episodes.getOrNull(c.infoEpisode)
    val inButtons = c.infoZone == InfoZone.ACTIONS

    val seasonsRow = rememberLazyListState()
    val episodesRow = rememberLazyListState()
    // Runs only while the seasons rail is the active zone. It scrolls so the item before the
    // selected one stays visible, e.g. index 3 scrolls to 2 and index 0 stays at 0. runCatching
    // swallows any exception thrown by the scroll.
    LaunchedEffect(c.infoZone, c.infoSeason) {
        if (c.infoZone != InfoZone.SEASONS) return@LaunchedEffect
        runCatching { seasonsRow.animateScrollToItem((c.infoSeason - 1).coerceAtLeast(0)) }
    }
    // Also keyed on infoSeason, so switching season re-runs the scroll against the new episode
    // list.
    LaunchedEffect(c.infoZone, c.infoSeason, c.infoEpisode) {
        if (c.infoZone != InfoZone.EPISODES) return@LaunchedEffect
        runCatching { episodesRow.animateScrollToItem((c.infoEpisode - 1).coerceAtLeast(0)) }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)),
        contentAlignment = Alignment.Center,
    ) {
        // Centered panel, 68% of the screen width.
        Row(
            modifier = Modifier
                .fillMaxWidth(0.68f)
                .clip(RoundedCornerShape(m.dp(18)))
                .background(Roco.baseSoft)
                .border(m.dp(1), Roco.line, RoundedCornerShape(m.dp(18)))
                .padding(m.dp(26)),
            verticalAlignment = Alignment.Top,
        ) {
            // Cover
            Box(
                modifier = Modifier
                    .width(m.dp(200))
                    .height(m.dp(300))
                    .clip(RoundedCornerShape(m.dp(12))),
                contentAlignment = Alignment.TopStart,
            ) {
                SizedImage(
                    st.title.img,
                    decode = 420,
                    modifier = Modifier.fillMaxSize(),
                    contentDescription = st.title.name,
                )
            }
            Spacer(Modifier.width(m.dp(26)))

            // Copy + actions + season/episode rails
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = st.title.kind.singular.uppercase(),
                    color = Roco.violetSoft,
                    fontSize = m.sp(10),
                    fontWeight = FontWeight.Bold,
                    letterSpacing = m.sp(2.2),
                )
                Spacer(Modifier.height(m.dp(8)))
                Text(
                    text = st.title.name,
                    color = Roco.ink,
                    style = MaterialTheme.typography.headlineLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(m.dp(10)))
                // Blank parts become null and are dropped, so no separator is left dangling. For
                // example, a blank year, genres [Drama, Crimen] and 24 loaded episodes give "Drama
                // · Crimen  ·  24 episodios". At most 4 genres are shown, and the count is 0 until
                // detail is loaded.
                val sub = listOfNotNull(
                    st.title.year.ifBlank { null },
                    st.genres.take(4).joinToString(" · ").ifBlank { null },
                    if (seasons.isNotEmpty()) "${st.detail?.episodes?.size ?: 0} episodios" else null,
                ).joinToString("  ·  ")
                // The loading text takes priority over the subtitle. When every part is blank, a
                // fixed label is shown instead.
                Text(
                    text = if (st.loading) "Cargando ficha…" else sub.ifBlank { "RocoFlex" },
                    color = Roco.quiet,
                    fontSize = m.sp(13),
                )
                Spacer(Modifier.height(m.dp(18)))

                // Action buttons
                Row(
                    horizontalArrangement = Arrangement.spacedBy(m.dp(10)),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label uses the episode's own season and episode numbers, not the rail
                    // indexes.
                    PrimaryButton(
                        text = if (episode == null) "Reproducir"
                        else "Reproducir T${episode.season}·E${episode.episode}",
                        icon = Icons.Filled.PlayArrow,
                        focused = inButtons && c.infoColumn == 0,
                        onClick = {},
                    )
                    GhostButton(
                        text = if (isFav) "✓ En mi lista" else "＋ Mi lista",
                        icon = null,
                        focused = inButtons && c.infoColumn == 1,
                        onClick = {},
                    )
                }

                // The rails and their key hint appear only for titles that have seasons. Other
                // titles show just the back hint.
                if (seasons.isNotEmpty()) {
                    Spacer(Modifier.height(m.dp(16)))
                    Text("Temporada", color = Roco.faint, fontSize = m.sp(11), fontWeight = FontWeight.SemiBold, letterSpacing = m.sp(1.2))
                    Spacer(Modifier.height(m.dp(6)))
                    LazyRow(
                        state = seasonsRow,
                        modifier = Modifier.edgeFade(m.dp(26), Roco.baseSoft),
                        contentPadding = PaddingValues(end = m.dp(24)),
                        horizontalArrangement = Arrangement.spacedBy(m.dp(8)),
                    ) {
                        // Focus matches on the list index, so it works even when season numbers
                        // are not 1-based or contiguous.
                        itemsIndexed(seasons) { index, n ->
                            GhostButton(
                                text = "T$n",
                                icon = null,
                                focused = c.infoZone == InfoZone.SEASONS && c.infoSeason == index,
                                onClick = {},
                            )
                        }
                    }
                    Spacer(Modifier.height(m.dp(12)))
                    Text("Capítulo", color = Roco.faint, fontSize = m.sp(11), fontWeight = FontWeight.SemiBold, letterSpacing = m.sp(1.2))
                    Spacer(Modifier.height(m.dp(6)))
                    LazyRow(
                        state = episodesRow,
                        modifier = Modifier.edgeFade(m.dp(26), Roco.baseSoft),
                        contentPadding = PaddingValues(end = m.dp(24)),
                        horizontalArrangement = Arrangement.spacedBy(m.dp(8)),
                    ) {
                        itemsIndexed(episodes) { index, e ->
                            GhostButton(
                                text = "E${e.episode}",
                                icon = null,
                                focused = c.infoZone == InfoZone.EPISODES && c.infoEpisode == index,
                                onClick = {},
                            )
                        }
                    }
                    Spacer(Modifier.height(m.dp(12)))
                    Text(
                        "↑↓ Temporada / Capítulo   ·   OK Reproducir   ·   Atrás volver",
                        color = Roco.faint,
                        fontSize = m.sp(10),
                    )
                } else {
                    Spacer(Modifier.height(m.dp(16)))
                    Text("Atrás para volver", color = Roco.faint, fontSize = m.sp(10))
                }
            }
        }
    }
}
