package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Title

class ChannelsTileKey(
    private val key: ((Int, Title) -> Any),
    private val items: List<Title>,
) : Function1<Int, Any> {
    /**
     * A position outside items throws before the key lambda runs.
     */
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
