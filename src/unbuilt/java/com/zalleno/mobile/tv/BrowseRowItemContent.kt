/*
 * Draws one lazy-row item as a PosterCard for the title at index i. The card is highlighted only
 * when the row is focused and column equals i. The row's wide flag is passed through unchanged.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.zalleno.mobile.data.Title

private class BrowseRowItemContent(
    private val items: List<Title>,
    private val cardWidth: Dp,
    private val focused: Boolean,
    private val column: Int,
    private val row: RowModel,
) : @Composable (LazyItemScope.(Int) -> Unit) {

    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val it = items[i]
        PosterCard(
            it, cardWidth, focused && column == i,
            wide = row.wide,
        )
    }
}
