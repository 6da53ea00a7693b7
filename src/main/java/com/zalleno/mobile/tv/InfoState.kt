/*
 * Holds a title's info-screen data while its detail loads. Seasons and per-season episodes are
 * derived from the detail's episodes and are empty while detail is null.
 */
package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Detail
import com.zalleno.mobile.data.Episode
import com.zalleno.mobile.data.Title

internal data class InfoState(
    val title: Title,
    val genres: List<String> = emptyList(),
    val detail: Detail? = null,
    val loading: Boolean = true,
) {
    val seasons: List<Int>
        get() = detail?.episodes.orEmpty().map { it.season }.distinct().sorted()

    fun episodesOf(season: Int): List<Episode> =
        detail?.episodes.orEmpty().filter { it.season == season }
}
