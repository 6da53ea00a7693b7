package com.zalleno.mobile.tv

/**
 * Indexing still throws for an out-of-range position before null is returned.
 */
class ChannelsChipContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is looked up, but every item shares the null content type.
        items[index]
        return null
    }
}
