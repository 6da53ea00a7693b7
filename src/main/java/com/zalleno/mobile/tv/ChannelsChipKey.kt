package com.zalleno.mobile.tv

/**
 * Supplies each chip's lazy-list key from its position and title.
 */
class ChannelsChipKey(
    private val key: ((Int, String) -> Any),
    private val items: List<String>,
) : Function1<Int, Any> {
    /**
     * A position outside items throws before the key lambda runs.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
