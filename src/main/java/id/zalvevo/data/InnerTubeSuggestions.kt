/*
 * Fetches search suggestions for partial input and flattens each suggestion renderer's text runs
 * into one plain string.
 */
package id.zalvevo.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun InnerTube.suggestions(input: String): List<String> = withContext(Dispatchers.IO) {
    // Blank input returns at once, with no network request.
    if (input.isBlank()) return@withContext emptyList()
    val tree = InnerTube.musicPost("music/get_search_suggestions", JSONObject().put("input", input))
    val out = ArrayList<JSONObject>()
    InnerTube.collectNamed(tree, "searchSuggestionRenderer", out)
    out.map { r ->
        buildString {
            val runs = r.optJSONObject("suggestion")?.optJSONArray("runs")
            // Joins all runs in order, because one suggestion can be split across several runs.
            for (i in 0 until (runs?.length() ?: 0)) append(runs?.optJSONObject(i)?.optString("text").orEmpty())
        }
    }.filter { it.isNotBlank() }.distinct()
}
