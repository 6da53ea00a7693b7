package com.zalleno.mobile.data

/** Detalle de un título con sus géneros y episodios. */
data class Detail(
    val title: Title,
    val genres: List<String> = emptyList(),
    val episodes: List<Episode> = emptyList(),
)
