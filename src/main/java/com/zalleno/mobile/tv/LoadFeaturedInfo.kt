package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Title

/** Fills the featured band's genres from the title's detail. */
internal suspend fun BrowseController.loadFeaturedInfoRows(token: Int, f: Title) {
    val id = f.id ?: return
    val detail = try { Api.detail(f.kind, id) } catch (_: Throwable) { return }
    // Skip if a newer load or another featured title took over meanwhile.
    if (token != request || featured?.key != f.key) return
    featuredGenres = detail.genres.take(3)
}
