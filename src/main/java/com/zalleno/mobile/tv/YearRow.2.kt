package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Kind

/** Titles of one kind released in one year. Dropped when fewer than six come back. */
suspend fun yearRow(year: String, kind: Kind): RowModel? {
    val items = runCatching { Api.list(kind, limit = 20, year = year) }.getOrNull()?.items.orEmpty()
    // A failed call yields an empty list, so it is dropped too; exactly six is kept.
    return if (items.size >= 6) RowModel("year-$year", "${kind.label} de $year", items) else null
}
