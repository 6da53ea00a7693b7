/*
 * Renders one channel tile of a lazy list by index, deriving its focus and chosen flags from the
 * ChannelsController and passing the index through to ChannelTile.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.zalleno.mobile.data.Title

class ChannelsTileItem(
    private val items: List<Title>,
    private val focused: Boolean,
    private val channels: ChannelsController,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val channel = items[p2]
        ChannelTile(
            channel,
            Modifier.fillMaxWidth(),
            focused && channels.zone == ChannelZone.LIST && p2 == channels.listIndex,
            channel.embed == channels.chosen?.embed,
            p2,
        )
    }

}
