/*
 * Renders one episode chip of a lazy list, taking the episode by index and reading focus and
 * watched state from the BrowseController's info fields.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.zalleno.mobile.data.Episode

class InfoEpisodeItem(
    private val items: List<Episode>,
    private val controller: BrowseController,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override operator fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val episode = items[p2]
        InfoEpisodeChip(
            episode = episode,
            focused = controller.infoZone == InfoZone.EPISODES && controller.infoEpisode == p2,
            watched = episode.embed == controller.infoWatchedEmbed,
        )
    }
}
