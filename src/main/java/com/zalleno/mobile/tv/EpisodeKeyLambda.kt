package com.zalleno.mobile.tv

/** Clave de cada episodio de la lista, calculada con su índice y su valor. */
internal class EpisodeKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws if index is out of range; the key receives both index and item.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
