package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Genre
import com.zalleno.mobile.data.Kind
import kotlinx.coroutines.CancellationException

/** One movie-genre rail: a random page of the genre's movies, shuffled.
 *  Returns null when the genre yields nothing. */
internal suspend fun BrowseController.genreRow(g: Genre): RowModel? {
    // A failed request yields no rail, just like an empty one; a cancellation goes on to the caller.
    val p = try { Api.list(Kind.MOVIE, randomPage(4), 20, g.slug) } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
    val items = p?.items?.takeIf { it.isNotEmpty() } ?: return null
    // Shuffled so the order varies between loads.
    return RowModel("home-genre-${g.slug}", "Películas de ${g.label}", items.shuffled())
}
