/*
 * Three selectable themes, each pairing a lowercase id string with a display label and a short
 * description of its colours.
 */
package id.zalvevo.ui

/** 3 tema yang bisa dipilih, masing-masing dengan id, label, dan deskripsi. */
enum class ThemeKind(val id: String, val label: String, val desc: String) {
    ELEGAN("elegan", "Premium Dark Elegan", "Charcoal + platinum, aksen ice blue"),
    GLASS("glass", "Glass Blur", "Kaca monokrom abu, aksen teal lembut"),
    MINIMAL("minimal", "Minimal Putih", "Terang bersih, aksen teal"),
}
