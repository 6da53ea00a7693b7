package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Kind
import kotlinx.coroutines.CancellationException

/** One "Series de {year}" rail: shuffled series of that year, or null when there are none. */
internal suspend fun BrowseController.yearRow(year: String): RowModel? {
    // No page is passed, so the call's default page applies; a failure yields no rail, and a
    // cancellation goes on to the caller.
    val p = try { Api.list(Kind.TV, limit = 20, year = year) } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
    val items = p?.items?.takeIf { it.isNotEmpty() } ?: return null
    return RowModel("home-year-$year", "Series de $year", items.shuffled())
}

/** Titles of one kind released in one year. Dropped when fewer than six come back. */
internal suspend fun yearRow(year: String, kind: Kind): RowModel? {
    val items = runCatching { Api.list(kind, limit = 20, year = year) }.onFailure { if (it is CancellationException) throw it }.getOrNull()?.items.orEmpty()
    // A failed call yields an empty list, so it is dropped too; exactly six is kept.
    return if (items.size >= BrowseController.MIN_RAIL_ITEMS) RowModel("year-$year", "${kind.label} de $year", items) else null
}
