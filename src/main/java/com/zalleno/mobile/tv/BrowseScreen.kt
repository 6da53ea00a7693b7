package com.zalleno.mobile.tv

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

// Builds the browse content: a lazy column with the hero block, one block per row, and an
// empty state, and it scrolls the list when the focus or the row index changes.
@Composable
private fun BrowseContent(controller: BrowseController) {
    val metrics = LocalMetrics.current
    val listState = rememberLazyListState()
    val contentFocused = !controller.railFocused && !controller.topFocused

    // Keep the focused row scrolled into view; scroll failures are ignored.
    LaunchedEffect(controller.rowIndex, controller.railFocused, controller.topFocused) {
        if (controller.railFocused || controller.topFocused) {
            // While the rail or top bar holds focus, the list returns to the hero.
            runCatching { listState.animateScrollToItem(0) }
        } else {
            runCatching {
                // rowIndex is already a list item index because the hero is item 0, so rowIndex 2
                // scrolls to the second row. Negative values fall back to the hero.
                val index = (controller.rowIndex).coerceAtLeast(0)
                listState.animateScrollToItem(index)
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = metrics.dp(60)),
    ) {
        item(key = "hero") { HeroBlock(controller) }

        // Row items start after the hero item, so row N is list item N + 1.
        controller.rows.forEachIndexed { index, model ->
            item(key = "row-${model.key}") {
                val focused = contentFocused && controller.rowIndex == index + 1
                // Unfocused rows get column -1, so only the focused row passes a real column.
                RowBlock(model, focused = focused, column = if (focused) controller.currentColumn else -1, loadingMore = controller.loadingMore)
            }
        }

        // The empty state waits for loading to finish, so it cannot show before the first rows
        // arrive.
        if (!controller.loading && controller.rows.isEmpty()) {
            item(key = "empty") {
                EmptyState(
                    title = if (controller.screen == Screen.SAVED) "Tu lista está vacía" else "Sin títulos",
                    message = if (controller.screen == Screen.SAVED) "Agregá películas o series con “Mi lista”." else "Probá de nuevo en unos segundos.",
                )
            }
        }
    }
}
