package com.zalleno.mobile.tv

/**
 * TV remote / D-pad keys, delivered to the current screen through [TvKeyRouter].
 */
enum class TvKey {
    /**
     * Declaration order fixes ordinals; reordering changes ordinal and compareTo results.
     */
    UP, DOWN, LEFT, RIGHT,
    OK,
    PLAY_PAUSE,
    MENU,
    BACK,
    NONE,
}
