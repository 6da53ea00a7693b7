package com.zalleno.mobile.tv

/**
 * An out-of-range position throws here instead of returning null.
 */
class InfoSeasonContentType(
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up, but every item shares the null content type.
        items[index]
        return null
    }
}
