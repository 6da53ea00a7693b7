package com.zalleno.mobile.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Channel browser with three focus zones (chips, list, preview); only the zone in channels.zone
 * shows focus.
 */
@Composable
private fun ChannelsPane(controller: BrowseController, channels: ChannelsController) {
    val metrics = LocalMetrics.current

    // Keyed on Unit, so load runs once each time this pane enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { channels.load() }

    // Content highlights only while neither the rail nor the top bar holds focus.
    val contentFocused = !controller.railFocused && !controller.topFocused
    val listState = rememberLazyListState()

    // Keyed on zone as well as index, so returning to LIST scrolls back to the current row even if
    // the index did not change.
    LaunchedEffect(channels.listIndex, channels.zone) {
        if (channels.zone == ChannelZone.LIST) {
            // runCatching keeps a failed or interrupted scroll from escaping the effect.
            runCatching { listState.animateScrollToItem(channels.listIndex) }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The loading bar replaces the pane only while nothing is loaded yet; a reload with
        // existing channels keeps the list on screen.
        if (channels.loading && channels.channels.isEmpty()) {
            LoadingBar("Cargando canales…")
        } else {
            // ── Categorías de canales (pastillas) ─────────────────────────────────
            val chipsState = rememberLazyListState()
            LaunchedEffect(channels.chipIndex, channels.zone) {
                if (channels.zone == ChannelZone.CHIPS) {
                    // Scrolls to the chip before the focused one so the previous chip stays
                    // visible, e.g. chipIndex 3 scrolls to item 2; chipIndex 0 stays at 0.
                    runCatching { chipsState.animateScrollToItem((channels.chipIndex - 1).coerceAtLeast(0)) }
                }
            }
            LazyRow(
                state = chipsState,
                contentPadding = PaddingValues(horizontal = metrics.dp(56)),
                modifier = Modifier.padding(bottom = metrics.dp(10)),
            ) {
                itemsIndexed(channels.categories) { i, label ->
                    val selected = i == channels.selectedCategory
                    CategoryPill(
                        label = label,
                        selected = selected,
                        focused = contentFocused && channels.zone == ChannelZone.CHIPS && channels.chipIndex == i,
                        onClick = { channels.selectCategory(i) },
                    )
                }
            }

            // ── Panel dividido: lista | previsualización ──────────────────────────
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = metrics.dp(56), vertical = metrics.dp(6)),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(24)),
                verticalAlignment = Alignment.Top,
            ) {
                // Lista de canales
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(bottom = metrics.dp(28)),
                    verticalArrangement = Arrangement.spacedBy(metrics.dp(6)),
                    modifier = Modifier.weight(0.56f).fillMaxHeight(),
                ) {
                    // Indices here are positions in filtered, so listIndex and previewIndex refer
                    // to the filtered list, not to all channels.
                    itemsIndexed(channels.filtered) { i, ch ->
                        ChannelRowItem(
                            title = ch,
                            focused = contentFocused && channels.zone == ChannelZone.LIST && channels.listIndex == i,
                            onActivate = { channels.activate(ch) },
                            onFocused = { channels.previewIndex = i },
                        )
                    }
                }
                // Previsualización
                ChannelPreview(
                    channels.chosen,
                    contentFocused && channels.zone == ChannelZone.PREVIEW,
                    Modifier.weight(0.44f).fillMaxHeight(),
                )
            }
        }
    }
}
