package com.zalleno.mobile.tv

/**
 * Key comes from the position and the season number.
 */
class InfoSeasonKey(
    private val key: ((Int, Int) -> Any),
    private val items: List<Int>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
