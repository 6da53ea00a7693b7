/*
 * Enumerates the app sections, each with a hash used for lookup, a display label and a subtitle.
 * kind maps content sections to a Kind, and of resolves a hash back to its section, falling back
 * to HOME.
 */
package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Kind

/** Secciones de la app con su hash, etiqueta y subtítulo. */
enum class Screen(val hash: String, val label: String, val subtitle: String) {
    HOME("home", "Inicio", "Películas, series y TV en vivo"),
    MOVIE("movie", "Películas", "Elegí una película para ver"),
    TV("tv", "Series", "Series para maratón"),
    ANIME("anime", "Anime", "Anime para ver"),
    NOVEL("novel", "Novelas", "Novelas para ver"),
    CHANNEL("channel", "TV en vivo", "Elegí una señal para ver en vivo"),
    SAVED("saved", "Mi lista", "Tus títulos guardados en este dispositivo");

    /**
     * HOME and SAVED have no Kind, so they yield null.
     */
    val kind: Kind? get() = when (this) {
        MOVIE -> Kind.MOVIE
        TV -> Kind.TV
        ANIME -> Kind.ANIME
        NOVEL -> Kind.NOVEL
        CHANNEL -> Kind.CHANNEL
        else -> null
    }

    companion object {
        /**
         * A null or unknown hash returns HOME; for example, of("xyz") gives HOME.
         */
        fun of(hash: String?): Screen = entries.firstOrNull { it.hash == hash } ?: HOME
    }
}
