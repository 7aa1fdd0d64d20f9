/*
 * Closed set of navigable screens: each data class carries the values its screen needs, while
 * screens without arguments are data objects.
 */
package id.zalvevo.ui

import id.zalvevo.data.Entity

/** Layar yang bisa ditampilkan aplikasi. */
sealed interface Screen {
    data class Collection(val entity: Entity) : Screen
    data class Artist(val id: String) : Screen
    data class Genre(val name: String, val query: String) : Screen
    data object Player : Screen
    data object Lyrics : Screen
    data object Queue : Screen

    /** Layar tab (Beranda/Cari/Koleksi/Pengaturan). */
    data object Tabs : Screen
}
