/*
 * Draws the favorite icon: a filled check tinted accent when isFav is true, otherwise an
 * add-outline icon tinted textLo, each with a matching content description.
 */
package id.zalvevo.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class FavoriteIcon(private val isFav: Boolean) {
    @Composable
    operator fun invoke() {
        Icon(
            if (isFav) Icons.Filled.CheckCircle else Icons.Filled.AddCircleOutline,
            if (isFav) "Di favorit" else "Tambah ke favorit",
            tint = if (isFav) accent else textLo,
        )
    }
}
