package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Kind

/** One "Series de {year}" rail: shuffled series of that year, or null when there are none. */
internal suspend fun BrowseController.yearRow(year: String): RowModel? {
    // No page is passed, so the call's default page applies; a failure yields no rail.
    val p = try { Api.list(Kind.TV, perPage = 20, year = year) } catch (_: Throwable) { null }
    val items = p?.items?.takeIf { it.isNotEmpty() } ?: return null
    return RowModel("home-year-$year", "Series de $year", items.shuffled())
}
