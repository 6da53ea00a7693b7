/*
 * Builds a list item key by passing each index and its Title to the supplied key function; an
 * out-of-range index throws.
 */
package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Title

class ChannelsTileKey(
    private val key: ((Int, Title) -> Any),
    private val items: List<Title>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
