/*
 * Fetches suggestions for q and commits them only if the trimmed current query still equals q.
 */
package id.zalvevo.ui

import androidx.compose.runtime.MutableState

import id.zalvevo.data.InnerTube
import id.zalvevo.data.suggestions

/** Ambil saran untuk satu query & commit-kan. */
internal class SearchSuggestionsUpdate(
    private val q: String,
    private val queryState: MutableState<String>,
    private val suggestionsState: MutableState<List<String>>,
) {
    suspend fun update() {
        // A failed request yields an empty list, which still gets committed.
        val s = runCatching { InnerTube.suggestions(q) }.getOrDefault(emptyList())
        // query bisa berubah selama request — buang hasil basi.
        if (queryState.value.trim() == q) suggestionsState.value = s
    }
}
