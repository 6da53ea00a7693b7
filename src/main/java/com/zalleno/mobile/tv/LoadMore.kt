package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Kind

/** Pulls the next catalog page and appends it to the matching row. */
internal suspend fun loadMorePage(token: Int, controller: BrowseController, kind: Kind, model: RowModel) {
    val more = runCatching { Api.list(kind, controller.catalogPage + 1, 20, genre = controller.genre) }.getOrNull()
    // A newer request has replaced this one, so its result is dropped without touching the
    // controller.
    if (token != controller.request) return
    controller.loadingMore = false
    if (more == null) {
        controller.status = "No se pudo cargar más títulos."
        return
    }
    // A page that loads clears the status a failed one left.
    controller.status = ""
    // The page advances only on success, so after a failure the next call asks for the same page
    // again.
    controller.catalogPage = controller.catalogPage + 1
    controller.catalogPages = more.pages
    controller.rows =
        controller.rows.map {
            // hasMore uses the page the server reports, e.g. page 3 of 3 gives false.
            if (it.key == model.key) it.copy(items = it.items + more.items, hasMore = more.page < more.pages) else it
        }
}
