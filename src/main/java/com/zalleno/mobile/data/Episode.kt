package com.zalleno.mobile.data

/** Un capítulo de una serie/anime/novela. */
data class Episode(
    val season: Int,
    val episode: Int,
    val name: String,
    val embed: String?,
)
