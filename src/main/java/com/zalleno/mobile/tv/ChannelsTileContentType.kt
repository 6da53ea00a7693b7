package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Title

/**
 * An out-of-range position throws here instead of returning null.
 */
class ChannelsTileContentType(
    private val items: List<Title>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up, but every item shares the null content type.
        items[index]
        return null
    }
}
