/*
 * Renders the episode chip at one lazy-list index, taking focus and selection state from the
 * shared PlayerController.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zalleno.mobile.data.Episode

/** Chip de episodio; marcado como seleccionado si es el episodio actual. */
internal class EpisodeItemLambda(
    private val items: List<Any?>,
    private val controller: PlayerController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the list holds anything other than an Episode.
        val item = items[index] as Episode
        // Focus needs the episodes zone and a matching in-season index. Selection compares embed
        // values, so it is false when there is no current episode.
        EpisodeChip(
            episode = item,
            focused = controller.episodeZone == EpisodeZone.EPISODES &&
                controller.episodeInSeason == index,
            selected = controller.currentEpisode?.embed == item.embed,
        )
    }
}
