package id.zalvevo.ui

import androidx.compose.ui.graphics.Color

/** Palet token per-tema. */
data class Palette(
    val bg: Color,
    val surface1: Color,
    val surface2: Color,
    val accent: Color,
    val accent2: Color,
    val textHi: Color,
    val textLo: Color,
    val outline: Color,
    val dark: Boolean,
    val serifTitle: Boolean,
    val glass: Boolean,
    val card: Color,
    val chipBg: Color,
    val chipSelectedBg: Color,
    val chipSelectedFg: Color,
    val onAccent: Color,
    val dialogBg: Color,
)
