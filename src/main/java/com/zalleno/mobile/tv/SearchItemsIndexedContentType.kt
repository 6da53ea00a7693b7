package com.zalleno.mobile.tv

class SearchItemsIndexedContentType(private val items: List<*>) : (Int) -> Any? {
    // All items share the default (null) content type.
    override fun invoke(index: Int): Any? {
        // Reading the item throws IndexOutOfBoundsException when index is outside the list.
        items[index]
        return null
    }
}
