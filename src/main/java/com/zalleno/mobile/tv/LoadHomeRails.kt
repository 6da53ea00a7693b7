package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Genre
import com.zalleno.mobile.data.Kind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Builds the home rails, fetching the genre and year rails concurrently and
 *  dropping the ones that came back empty. */
internal suspend fun CoroutineScope.homeRails(
    genrePicks: List<Genre>,
    yearPicks: List<String>,
    controller: BrowseController,
): List<RowModel> {
    val jobs = ArrayList<Deferred<RowModel?>>()
    for (genre in genrePicks) jobs += async { controller.genreRow(genre) }
    for (year in yearPicks) jobs += async { yearRow(year, Kind.MOVIE) }
    // awaitAll returns results in launch order, so genre rails stay ahead of year rails whatever
    // finishes first; a null entry is a rail with nothing to show.
    return jobs.awaitAll().filterNotNull()
}
