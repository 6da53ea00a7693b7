package com.zalleno.mobile.tv

/**
 * Global holder for the key handler of the current screen.
 *
 * The handler returns `true` if it handled the key. When no handler is
 * registered, [dispatch] returns `false`.
 */
object TvKeyRouter {

    /** Handler of the current screen; `null` when none is registered. */
    var handler: ((TvKey) -> Boolean)? = null

    /**
     * An absent handler and one that declines the key both return false.
     */
    fun dispatch(key: TvKey): Boolean = handler?.invoke(key) ?: false
}
