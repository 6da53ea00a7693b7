/*
 * Builds a row item key by passing each index and its Title to the supplied key function; the
 * index must be in range.
 */
package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Title

class RowItemKey(
    private val key: ((Int, Title) -> Any),
    private val items: List<Title>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
