package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Api
import com.zalleno.mobile.data.Kind

/** Loads the first catalog page for [kind] and rebuilds the rows. Results for a stale [token] are dropped. */
internal suspend fun BrowseController.loadCatalog(kind: Kind, token: Int) {
    if (kind == Kind.MOVIE) ensureGenres()                          // need genres first
    // A newer load changes request, so this check follows every suspension to keep stale results
    // from overwriting the current state.
    if (token != request) return

    val page = try {
        Api.list(kind, 1, 20, genre)
    } catch (_: Throwable) { null }
    if (token != request) return

    if (page == null) {
        loading = false
        status = "No se pudo cargar el catálogo. Revisá la conexión e intentá de nuevo."
        return
    }
    catalogPage = 1
    catalogPages = page.pages

    val genreList = if (kind == Kind.MOVIE) orderedGenres else emptyList()
    val selected = genre
    val selectedName = selected?.let { g -> genreList.firstOrNull { it.slug == g }?.label } ?: "Todos"
    // The selected genre isn't among the first 10 genres.
    if (selectedName != "Todos" && genreList.take(BrowseController.COLLAPSED_GENRE_CHIPS).none { it.label == selectedName }) {
        allGenres = true
    }
    val chips = genreChips(genreList)

    val rows = mutableListOf<RowModel>()
    if (chips.isNotEmpty()) rows += RowModel("genres", "Filtrar por género", chips = chips, selectedChip = selectedName)
    rows += RowModel(kind.key,
        title = if (selected != null && kind == Kind.MOVIE) "Películas de $selectedName" else popularTitle(kind),
        items = page.items, hasMore = page.page < page.pages)
    this.rows = rows
    featured = page.items.firstOrNull()
    featuredGenres = emptyList()
    loading = false
    status = if (page.items.isEmpty()) "No hay títulos disponibles. Probá otra categoría." else ""
    // On the chip row, focus the selected genre's chip.
    setColumn(if (rowIndex == 1 && chips.isNotEmpty()) {
        // indexOf returns -1 when the chip is missing; clamp to the first chip.
        chips.indexOf(selectedName).coerceAtLeast(0)
    } else 0)
    featured?.let { loadFeaturedInfo(token, it) }

    // Extra rails only for the unfiltered catalog.
    if (genre != null) return

    // Movies get genre rails, other kinds get year rails.
    val tail = if (kind != Kind.MOVIE) {
        yearRails(kind)
    } else {
        movieGenreRails()
    }
    if (token != request) return
    // Appends to the current rows, not the local list built above.
    if (tail.isNotEmpty()) this.rows = this.rows + tail
}
