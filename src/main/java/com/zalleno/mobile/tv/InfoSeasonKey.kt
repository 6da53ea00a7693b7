/*
 * Builds a list item key by passing each index and its season number to the key function.
 */
package com.zalleno.mobile.tv

class InfoSeasonKey(
    private val key: ((Int, Int) -> Any),
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
