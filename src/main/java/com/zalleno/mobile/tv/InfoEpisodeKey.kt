package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Episode

/**
 * Key comes from the position and the episode.
 */
class InfoEpisodeKey(
    private val key: ((Int, Episode) -> Any),
    private val items: List<Episode>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
