package com.zalleno.mobile.tv

class RowChipKey(
    private val key: ((Int, String) -> Any),
    private val items: List<String>,
) : Function1<Int, Any> {
    /**
     * A position outside items throws before the key lambda runs.
     */
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
