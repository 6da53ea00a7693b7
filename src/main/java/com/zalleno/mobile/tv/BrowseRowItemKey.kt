package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Title

private class BrowseRowItemKey(private val items: List<Title>) : (Int) -> Any? {

    // Row items have no content type.
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an index outside items, although the key returned is always
        // null.
        items[i]
        return null
    }
}
