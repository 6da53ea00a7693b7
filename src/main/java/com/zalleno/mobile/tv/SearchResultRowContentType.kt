package com.zalleno.mobile.tv

class SearchResultRowContentType(private val items: List<*>) : (Int) -> Any? {
    // All rows share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Reading the row throws IndexOutOfBoundsException when index is outside the list.
        items[index]
        return null
    }
}
