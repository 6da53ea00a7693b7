package com.zalleno.mobile.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

// The RowBlock composable lays out a row of chips or cards and scrolls the focused item into view.
@Composable
private fun RowBlock(
    model: RowModel,
    focused: Boolean,
    column: Int,
    selected: Boolean,
) {
    val metrics = LocalMetrics.current

    // Only item rows show a count. Chip rows pass null.
    SectionHeader(title = model.title, count = if (model.chips == null) model.items.size else null)
    val state = rememberLazyListState()

    val chips = model.chips
    if (chips != null) {
        // Runs again whenever focus or column changes. A negative column never scrolls.
        LaunchedEffect(column, focused) {
            if (focused && column >= 0) {
                // Scrolls to one before the focused index so the previous item stays in view, for
                // example column 3 scrolls to item 2. Index 0 is the floor, and any scroll failure
                // is ignored.
                runCatching { state.animateScrollToItem((column - 1).coerceAtLeast(0)) }
            }
        }
        LazyRow(
            state = state,
            contentPadding = PaddingValues(horizontal = metrics.dp(56)),
        ) {
            itemsIndexed(chips) { index, chip ->
                ChipButton(
                    label = chip.label,
                    selected = chip.id == model.selectedChip || (focused && column == index),
                )
            }
        }
        return
    }

    // A row with no items shows only its header, even when hasMore is set.
    if (model.items.isEmpty()) return

    val itemWidth = metrics.dp(if (model.wide) 292 else 166)
    LaunchedEffect(column, focused) {
        if (focused && column >= 0) {
            runCatching { state.animateScrollToItem((column - 1).coerceAtLeast(0)) }
        }
    }
    LazyRow(
        state = state,
        contentPadding = PaddingValues(horizontal = metrics.dp(56)),
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(14)),
    ) {
        val items = model.items
        itemsIndexed(items) { index, item ->
            val isFocused = focused && column == index
            when {
                item.isChannel -> ChannelCard(item = item, focused = isFocused, width = itemWidth)
                item.isProgram -> ProgramCard(item = item, focused = isFocused, width = itemWidth)
                else -> PosterCard(item = item, focused = isFocused, width = itemWidth)
            }
        }
        if (model.hasMore) {
            item(key = "more") {
                // The More card takes focus at the index one past the last item, so column equal
                // to items.size means this card.
                MoreCard(width = itemWidth, focused = focused && column == model.items.size, selected = selected)
            }
        }
    }
}
