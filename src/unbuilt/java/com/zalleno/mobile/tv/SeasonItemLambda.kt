/*
 * Renders the season chip at one lazy-list index, with its episode count and with focus and
 * selection read from the shared PlayerController.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Chip de temporada con la cantidad de episodios que tiene. */
internal class SeasonItemLambda(
    private val items: List<Any?>,
    private val controller: PlayerController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as Int
        // Counts the episodes whose season equals this entry; for example, season 2 with three
        // matching episodes gives 3.
        val count = controller.episodes.count { it.season == item }
        // Focus requires the seasons zone and a seasonIndex equal to the list index, while
        // selection compares the season number itself.
        SeasonChip(
            season = item,
            count = count,
            focused = controller.episodeZone == EpisodeZone.SEASONS &&
                controller.seasonIndex == index,
            selected = item == controller.selectedSeason,
        )
    }
}
