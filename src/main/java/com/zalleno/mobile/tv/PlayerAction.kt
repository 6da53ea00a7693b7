package com.zalleno.mobile.tv

/** Acciones de la barra de control del reproductor. */
enum class PlayerAction { PLAY, REWIND, FORWARD, EPISODES, QUALITY, RETRY }
