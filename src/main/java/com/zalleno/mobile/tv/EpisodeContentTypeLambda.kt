package com.zalleno.mobile.tv

/** Tipo de contenido de cada episodio: siempre null. */
internal class EpisodeContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reading the item keeps the out-of-range throw; null gives every item one type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
