package com.zalleno.mobile.tv

/** Panel abierto sobre el reproductor. */
enum class PlayerPanel { NONE, EPISODES, QUALITY }
