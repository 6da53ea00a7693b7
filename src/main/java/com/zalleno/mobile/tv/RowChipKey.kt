/*
 * Builds a chip key by passing each index and its string to the supplied key function; the index
 * must be in range.
 */
package com.zalleno.mobile.tv

class RowChipKey(
    private val key: ((Int, String) -> Any),
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
