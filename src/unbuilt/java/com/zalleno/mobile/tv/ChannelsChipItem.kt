/*
 * Renders one channel category chip of a lazy list, reading the chip title by index and taking
 * selection and focus from the ChannelsController state.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class ChannelsChipItem(
    private val items: List<String>,
    private val channels: ChannelsController,
    private val focused: Boolean,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override operator fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val chip = items[p2]
        val activeChip = chip == (channels.category ?: "Todos")
        val isFocused = focused && channels.zone == ChannelZone.CHIPS && channels.chipIndex == p2
        Chip(title = chip, selected = activeChip, focused = isFocused)
    }
}
