/*
 * Enumerates the catalog content kinds. Each kind carries its key, display labels and list and
 * detail API paths, plus a derived singular name and an episodic flag, and of() maps a key string
 * back to a kind.
 */
package com.zalleno.mobile.data

/** Tipo de contenido del catálogo. */
enum class Kind(
    val key: String,
    val label: String,
    val rail: String,
    /** Endpoint del catálogo paginado. */
    val listPath: String,
    val detailPath: String,
) {
    MOVIE("movie", "Películas", "Películas", "/api/movies", "/api/movie"),
    TV("tv", "Series", "Series", "/api/tv", "/api/tv"),
    ANIME("anime", "Anime", "Anime", "/api/animes", "/api/anime"),
    NOVEL("novel", "Novelas", "Novelas", "/api/novels", "/api/novel"),
    /**
     * CHANNEL is given an empty detail path and is not episodic.
     */
    CHANNEL("channel", "TV en vivo", "TV en vivo", "/api/channels", "");

    val singular: String
        get() = when (this) {
            MOVIE -> "Película"
            TV -> "Serie"
            ANIME -> "Anime"
            NOVEL -> "Novela"
            CHANNEL -> "En vivo"
        }

    /** Tiene temporadas/episodios (series, anime, novelas). */
    val episodic: Boolean
        get() = this == TV || this == ANIME || this == NOVEL

    companion object {
        /**
         * A null or unknown key falls back to MOVIE, so of("serie") gives MOVIE.
         */
        fun of(key: String?): Kind = entries.firstOrNull { it.key == key } ?: MOVIE
    }
}
