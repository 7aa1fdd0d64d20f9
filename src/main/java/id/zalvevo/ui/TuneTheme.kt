/*
 * Holds the active theme as Compose state and persists its id through Prefs. Until load runs,
 * ELEGAN applies.
 */
package id.zalvevo.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import id.zalvevo.data.Prefs

object TuneTheme {
    var kind: ThemeKind by mutableStateOf(ThemeKind.ELEGAN)
        private set

    val palette: Palette get() = when (kind) {
        ThemeKind.ELEGAN -> ELEGAN
        ThemeKind.GLASS -> GLASS
        ThemeKind.MINIMAL -> MINIMAL
    }

    /** Muat tema tersimpan dari Prefs; ELEGAN bila tidak dikenal. */
    fun load() {
        kind = ThemeKind.entries.firstOrNull { it.id == Prefs.themeId } ?: ThemeKind.ELEGAN
    }

    /**
     * Updates state before saving, so the UI switches even before Prefs finishes.
     */
    fun set(k: ThemeKind) { kind = k; Prefs.themeId = k.id }
}
