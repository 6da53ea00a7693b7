package com.zalleno.mobile.tv

import com.zalleno.mobile.data.Title

/**
 * Key comes from the position and the title, via the caller's lambda.
 */
class RowItemKey(
    private val key: ((Int, Title) -> Any),
    private val items: List<Title>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
