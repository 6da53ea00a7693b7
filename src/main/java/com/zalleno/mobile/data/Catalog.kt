/*
 * Turns a genre slug into a Spanish display label. It looks the slug up in a fixed map and falls
 * back to the slug's own text when the slug is not listed.
 */
package com.zalleno.mobile.data

/** Etiquetas en español para cada slug de género. */
private val genreLabels = mapOf(
    "accion" to "Acción", "aventura" to "Aventura", "animacion" to "Animación",
    "belica" to "Bélica", "ciencia-ficcion" to "Ciencia ficción", "comedia" to "Comedia",
    "crimen" to "Crimen", "documental" to "Documental", "drama" to "Drama",
    "familia" to "Familia", "fantasia" to "Fantasía", "historia" to "Historia",
    "misterio" to "Misterio", "musica" to "Música", "pelicula-de-tv" to "Película de TV",
    "romance" to "Romance", "suspense" to "Suspense", "terror" to "Terror", "western" to "Western",
)

/**
 * An unknown slug keeps its text with only the first character uppercased, so "sci-fi" becomes
 * "Sci-fi".
 */
fun genreLabel(slug: String): String =
    genreLabels[slug] ?: slug.replaceFirstChar { it.uppercase() }
