/*
 * Renders one chip of a row's chip list, marking it selected by title and focused by column
 * position.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class RowChipItem(
    private val items: List<String>,
    private val row: RowModel,
    private val focused: Boolean,
    private val column: Int,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override operator fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val chip = items[p2]
        Chip(
            title = chip,
            selected = chip == row.selectedChip,
            focused = focused && column == p2
        )
    }
}
