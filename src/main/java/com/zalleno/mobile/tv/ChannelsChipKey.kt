/*
 * Builds a list item key by passing each index and its string to the supplied key function.
 */
package com.zalleno.mobile.tv

class ChannelsChipKey(
    private val key: ((Int, String) -> Any),
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
