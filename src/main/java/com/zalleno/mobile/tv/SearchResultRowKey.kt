/*
 * Turns a list index into a row key via key(index, items[index]); key must not be null.
 */
package com.zalleno.mobile.tv

class SearchResultRowKey(
    private val items: List<*>,
    private val key: ((index: Int, item: Any?) -> Any)?
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key!!.invoke(index, items[index])
}
