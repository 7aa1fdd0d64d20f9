/*
 * Holds a mood card's name, subtitle, search query and icon.
 */
package id.zalvevo.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class Mood(val name: String, val subtitle: String, val query: String, val icon: ImageVector)
