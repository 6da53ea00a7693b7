/*
 * Renders one season chip of a lazy list from the season number at the given index.
 */
package com.zalleno.mobile.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class InfoSeasonItem(
    private val items: List<Int>,
    private val controller: BrowseController,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override operator fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        val season = items[p2]
        InfoSeasonChip(
            "T$season",
            controller.infoZone == InfoZone.SEASONS && controller.infoSeason == p2,
            controller.infoSeason == p2,
        )
    }
}
