/*
 * Draws a header row for a genre: a back button that calls nav.back() on tap, then a column with
 * the name in large bold type above a small fixed label. The navigation object and the name are
 * supplied once through the constructor and read by the composable.
 */
package id.zalvevo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class GenreHeaderItem(
    private val nav: DetailNav,
    private val name: String
) {
    /** Header item of the genre list: a back button next to the genre name. */
    @Composable
    fun LazyItemScope.Content() {
        // The 8 dp padding applies to all four sides of the whole row, and vertical centering
        // lines the button up with the two-line text block.
        Row(
            modifier = Modifier.padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // nav.back() runs only when the button is clicked, not during composition.
            IconButton(
                onClick = { nav.back() },
                content = {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            )
            // Top and Start alignment stack the name above the label, both left-aligned, directly
            // after the button.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = name,
                    color = textHi,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
                // The label text is constant and only the name above it varies; its size comes
                // from the theme's bodySmall style instead of an explicit value.
                Text(
                    text = "Genre",
                    color = textLo,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
