/*
 * Defines three fixed colour palettes and exposes their fields through top-level getters that
 * always resolve against TuneTheme's current palette. ZalvevoTheme turns that palette into a
 * Material3 colour scheme. It starts from the dark or light default scheme and maps accent, chip
 * and dialog colours onto every primary, secondary, tertiary, surface and container role. Because
 * the palette read goes through Compose state, switching themes recomposes both the wrapped
 * content and any code using these getters.
 */
package id.zalvevo.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// Palet per-tema. ELEGAN = gelap; GLASS = gelap dengan permukaan tembus (translucent);
// MINIMAL = terang.
internal val ELEGAN = Palette(
    bg = Color(0xFF0B0D0F), surface1 = Color(0xFF151A1F), surface2 = Color(0xFF1E242B),
    accent = Color(0xFF7FA8C9), accent2 = Color(0xFFE8ECF1), textHi = Color(0xFFE8ECF1),
    textLo = Color(0xFF98A2AD), outline = Color(0xFF2A313A),
    card = Color(0xFF151A1F), chipBg = Color(0xFF1A2027), chipSelectedBg = Color(0xFFB9CFE2),
    chipSelectedFg = Color(0xFF0B141C), onAccent = Color(0xFF0B141C),
    dialogBg = Color(0xFF171C22),
    serifTitle = false, dark = true, glass = false
)

/**
 * Surface, card, chip and outline colours here have an alpha byte below FF, so they blend over bg
 * instead of covering it; glass is set to match.
 */
internal val GLASS = Palette(
    bg = Color(0xFF232629), surface1 = Color(0x2EFFFFFF), surface2 = Color(0x1FFFFFFF),
    accent = Color(0xFF3AB8A6), accent2 = Color(0xFF7FD1C4), textHi = Color(0xFFF4F5F5),
    textLo = Color(0xFFB9BCBE), outline = Color(0x33FFFFFF),
    card = Color(0x24FFFFFF), chipBg = Color(0x1FFFFFFF), chipSelectedBg = Color(0xFF2E7D72),
    chipSelectedFg = Color(0xFFFFFFFF), onAccent = Color(0xFF06231F),
    dialogBg = Color(0xFF2B2F33),
    serifTitle = false, dark = true, glass = true
)

/**
 * This is the only palette with dark = false, so ZalvevoTheme builds it from lightColorScheme.
 */
internal val MINIMAL = Palette(
    bg = Color(0xFFFFFFFF), surface1 = Color(0xFFFFFFFF), surface2 = Color(0xFFF4F5F6),
    accent = Color(0xFF14B8A6), accent2 = Color(0xFF0E7C86), textHi = Color(0xFF111111),
    textLo = Color(0xFF6E7276), outline = Color(0xFFE7E9EA),
    card = Color(0xFFFFFFFF), chipBg = Color(0xFFFFFFFF), chipSelectedBg = Color(0xFF111111),
    chipSelectedFg = Color(0xFFFFFFFF), onAccent = Color(0xFFFFFFFF),
    dialogBg = Color(0xFFFFFFFF),
    serifTitle = false, dark = false, glass = false
)

// ---- Akses palet (theme-aware) ----
val bg get() = TuneTheme.palette.bg
/**
 * These getters have no backing field, so every read picks up the current theme; copying a value
 * into a stored val would keep the old theme's colour after a switch.
 */
val surface1 get() = TuneTheme.palette.surface1
val surface2 get() = TuneTheme.palette.surface2
val accent get() = TuneTheme.palette.accent
val accent2 get() = TuneTheme.palette.accent2
val textHi get() = TuneTheme.palette.textHi
val textLo get() = TuneTheme.palette.textLo
val outline get() = TuneTheme.palette.outline
val cardBg get() = TuneTheme.palette.card
val chipBg get() = TuneTheme.palette.chipBg
val chipSelectedBg get() = TuneTheme.palette.chipSelectedBg
val chipSelectedFg get() = TuneTheme.palette.chipSelectedFg
val onAccent get() = TuneTheme.palette.onAccent
val dialogBg get() = TuneTheme.palette.dialogBg

/**
 * All three palettes set serifTitle to false, so this currently yields FontFamily.Default.
 */
val titleFont: FontFamily get() = if (TuneTheme.palette.serifTitle) FontFamily.Serif else FontFamily.Default

@Composable
fun ZalvevoTheme(content: @Composable () -> Unit) {
    // Reading the palette here reads TuneTheme.kind's snapshot state, so a later TuneTheme.set
    // recomposes this theme.
    val p = TuneTheme.palette
    // Roles not overridden below, such as error and inverse colours, keep the base scheme's
    // defaults, which match the palette's brightness.
    val base = if (p.dark) darkColorScheme() else lightColorScheme()
    val scheme = base.copy(
        primary = p.accent,
        onPrimary = p.onAccent,
        primaryContainer = p.chipSelectedBg,
        onPrimaryContainer = p.chipSelectedFg,
        secondary = p.accent,
        onSecondary = p.onAccent,
        secondaryContainer = p.chipSelectedBg,
        onSecondaryContainer = p.chipSelectedFg,
        tertiary = p.accent,
        onTertiary = p.onAccent,
        tertiaryContainer = p.chipSelectedBg,
        onTertiaryContainer = p.chipSelectedFg,
        background = p.bg,
        onBackground = p.textHi,
        surface = p.dialogBg,
        onSurface = p.textHi,
        surfaceVariant = p.dialogBg,
        onSurfaceVariant = p.textLo,
        // Mirror warna aplikasi supaya Dropdown/Menu/AlertDialog/TextField/Switch/Snackbar/Top
        // app bar pakai warna dialog palet.
        surfaceContainer = p.dialogBg,
        surfaceContainerLow = p.dialogBg,
        surfaceContainerHigh = p.dialogBg,
        surfaceContainerHighest = p.dialogBg,
        surfaceContainerLowest = p.dialogBg,
        surfaceBright = p.dialogBg,
        surfaceDim = p.dialogBg,
        outline = p.outline,
        outlineVariant = p.outline,
        scrim = Color.Black.copy(alpha = 0.7f),
    )
    // Content inherits the built scheme, so Material components pick up palette colours without
    // being passed them.
    MaterialTheme(colorScheme = scheme, content = content)
}
