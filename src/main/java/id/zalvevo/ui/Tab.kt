/*
 * Fixed set of main tabs, each pairing an Indonesian label with a filled Material icon.
 * Declaration order sets each ordinal and the order of entries.
 */
package id.zalvevo.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Tab utama aplikasi beserta label dan ikonnya. */
enum class Tab(val label: String, val icon: ImageVector) {
    /**
     * Declared first, so HOME has ordinal 0.
     */
    HOME("Beranda", Icons.Filled.Home),
    SEARCH("Cari", Icons.Filled.Search),
    LIBRARY("Koleksi", Icons.Filled.LibraryMusic),
    SETTINGS("Pengaturan", Icons.Filled.Settings),
}
