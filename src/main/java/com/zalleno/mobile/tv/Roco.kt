package com.zalleno.mobile.tv

import androidx.compose.ui.graphics.Color

/** Paleta de colores de la interfaz. */
object Roco {
    /**
     * Values are ARGB with alpha first, so Quiet, Faint, Line and Scrim are translucent.
     */
    val Base       = Color(0xFF05050B)
    val BaseSoft   = Color(0xFF0B0B14)
    val Ink        = Color(0xFFF7F5FF)
    val Quiet      = Color(0xA6FFFFFF)
    val Faint      = Color(0x5EFFFFFF)
    val Line       = Color(0x2EFFFFFF)
    val Violet     = Color(0xFF7C3AED)
    val VioletSoft = Color(0xFF9F67FF)
    val Cyan       = Color(0xFF06B6D4)
    val Rose       = Color(0xFFF43F5E)
    val Card       = Color(0xFF141420)
    val Scrim      = Color(0xE605050B)
}

// Lower-case names used by the screens for the same palette.
val Roco.base get() = Roco.Base
val Roco.baseSoft get() = Roco.BaseSoft
val Roco.ink get() = Roco.Ink
val Roco.quiet get() = Roco.Quiet
val Roco.faint get() = Roco.Faint
val Roco.line get() = Roco.Line
val Roco.violet get() = Roco.Violet
val Roco.violetSoft get() = Roco.VioletSoft
val Roco.cyan get() = Roco.Cyan
val Roco.rose get() = Roco.Rose
val Roco.card get() = Roco.Card

