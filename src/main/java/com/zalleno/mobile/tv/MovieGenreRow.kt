package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Genre
import com.zalleno.mobile.data.Kind
import kotlinx.coroutines.CancellationException

/** A genre rail: movies of one genre, dropped if the request fails or returns nothing. */
internal suspend fun movieGenreRow(genre: Genre): RowModel? {
    val page = runCatching { Api.list(Kind.MOVIE, limit = 20, genre = genre.slug) }.onFailure { if (it is CancellationException) throw it }.getOrNull()
    val items = page?.items
    // A failed call and an empty list both give null, so the rail is left out.
    return if (items != null && items.isNotEmpty()) {
        RowModel("genre-${genre.slug}", genre.label, items)
    } else {
        null
    }
}
