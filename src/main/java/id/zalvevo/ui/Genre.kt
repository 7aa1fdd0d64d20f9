package id.zalvevo.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Kartu genre: nama, query pencarian, warna dan ikon. */
data class Genre(val name: String, val query: String, val colors: List<Color>, val icon: ImageVector)
