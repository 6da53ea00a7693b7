/*
 * Builds a list item key by passing each index and its Episode to the supplied key function.
 */
package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Episode

class InfoEpisodeKey(
    private val key: ((Int, Episode) -> Any),
    private val items: List<Episode>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
