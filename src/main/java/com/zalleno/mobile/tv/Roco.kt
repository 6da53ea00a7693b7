package com.zalleno.mobile.tv

import androidx.compose.ui.graphics.Color

/** Paleta de colores de la interfaz. */
object Roco {
    /**
     * Values are ARGB with alpha first, so quiet, faint, line and scrim are translucent.
     */
    val base       = Color(0xFF05050B)
    val baseSoft   = Color(0xFF0B0B14)
    val ink        = Color(0xFFF7F5FF)
    val quiet      = Color(0xA6FFFFFF)
    val faint      = Color(0x5EFFFFFF)
    val line       = Color(0x2EFFFFFF)
    val violet     = Color(0xFF7C3AED)
    val violetSoft = Color(0xFF9F67FF)
    val cyan       = Color(0xFF06B6D4)
    val rose       = Color(0xFFF43F5E)
    val card       = Color(0xFF141420)
    val scrim      = Color(0xE605050B)
}
