/*
 * Keeps history, favorites, playlists and download records as JSON array strings in one private
 * SharedPreferences file, with downloaded audio stored as files under the app's files directory.
 * Reads go through in-memory caches that are filled on first access. Each write replaces the
 * cached list and then saves the whole list, so later reads see the new value at once. Track lists
 * share one read/write pair keyed by preference key, while playlists, which nest track arrays,
 * have their own pair. Download records are checked against the files on disk whenever they are
 * read.
 */
package id.zalvevo.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Persistent user library (SharedPreferences/JSON): playback history, favorites,
 *  playlists and downloaded tracks. Call [init] before use. */
object LibraryStore {
    private var sp: SharedPreferences? = null
    private var filesDir: File? = null

    // In-memory cache of track lists, keyed by preference key.
    private val trackCache = mutableMapOf<String, List<Track>>()
    private var playlistCache: List<UserPlaylist>? = null

    fun init(context: Context) {
        // Only the first call takes effect; later calls keep the original preferences and
        // directory.
        if (sp != null) return
        sp = context.getSharedPreferences("zalvevo_library", Context.MODE_PRIVATE)
        filesDir = context.filesDir
    }

    private fun trackJson(t: Track) = JSONObject().apply {
        put("id", t.id); put("title", t.title); put("artist", t.artist)
        t.artworkUrl?.let { put("art", it) }; put("dur", t.durationMs)
        t.artistId?.let { put("aid", it) }
    }

    /**
     * optString yields an empty string for a missing key, so absent artwork or artist id map back
     * to null, and a missing duration reads as 0.
     */
    private fun trackFrom(o: JSONObject) = Track(
        o.optString("id"), o.optString("title"), o.optString("artist"),
        o.optString("art").ifEmpty { null }, o.optLong("dur"), o.optString("aid").ifEmpty { null },
    )

    @Synchronized
    private fun readTracks(key: String): List<Track> = trackCache.getOrPut(key) {
        val raw = sp?.getString(key, null) ?: return@getOrPut emptyList()
        // Stored text that fails to parse yields an empty list, which is then cached for this key.
        runCatching {
            val a = JSONArray(raw); List(a.length()) { trackFrom(a.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    private fun writeTracks(key: String, tracks: List<Track>) {
        trackCache[key] = tracks
        val a = JSONArray(); tracks.forEach { a.put(trackJson(it)) }
        // apply() saves to disk asynchronously; the cache update above is what makes the change
        // visible immediately.
        sp?.edit()?.putString(key, a.toString())?.apply()
    }

    // ---- history ----
    fun history(): List<Track> = readTracks("history")
    fun recordHistory(track: Track) {
        // Moves the track to the front without duplicates and keeps the newest 50, e.g. [B, A, C]
        // plus A gives [A, B, C].
        writeTracks("history", (listOf(track) + history().filter { it.id != track.id }).take(50))
    }

    // ---- favorites ----
    fun favorites(): List<Track> = readTracks("favorites")
    fun isFavorite(id: String) = favorites().any { it.id == id }
    /**
     * Returns the new state: false after removing the track, true after adding it at the front.
     */
    fun toggleFavorite(track: Track): Boolean {
        val cur = favorites()
        return if (cur.any { it.id == track.id }) {
            writeTracks("favorites", cur.filter { it.id != track.id }); false
        } else {
            writeTracks("favorites", listOf(track) + cur); true
        }
    }

    // ---- playlists ----
    @Synchronized
    fun playlists(): List<UserPlaylist> {
        playlistCache?.let { return it }
        val raw = sp?.getString("playlists", null) ?: return emptyList<UserPlaylist>().also { playlistCache = it }
        val parsed = runCatching {
            val a = JSONArray(raw)
            List(a.length()) { i ->
                val o = a.getJSONObject(i)
                val arr = o.optJSONArray("tracks") ?: JSONArray()
                UserPlaylist(o.optString("name"), List(arr.length()) { trackFrom(arr.getJSONObject(it)) })
            }
        }.getOrDefault(emptyList())
        playlistCache = parsed
        return parsed
    }

    @Synchronized
    private fun writePlaylists(list: List<UserPlaylist>) {
        playlistCache = list
        val a = JSONArray()
        list.forEach { p ->
            val arr = JSONArray(); p.tracks.forEach { arr.put(trackJson(it)) }
            a.put(JSONObject().apply { put("name", p.name); put("tracks", arr) })
        }
        sp?.edit()?.putString("playlists", a.toString())?.apply()
    }

    fun createPlaylist(name: String) {
        // Playlist names act as keys, so blank or already-used names are ignored.
        if (name.isBlank() || playlists().any { it.name == name }) return
        writePlaylists(playlists() + UserPlaylist(name, emptyList()))
    }

    fun addToPlaylist(name: String, track: Track) {
        // Tracks already in the playlist by id are skipped, and an unknown name leaves every
        // playlist unchanged but still rewrites the list.
        val list = playlists().map { p ->
            if (p.name == name && p.tracks.none { it.id == track.id }) p.copy(tracks = p.tracks + track) else p
        }
        writePlaylists(list)
    }

    fun deletePlaylist(name: String) {
        writePlaylists(playlists().filterNot { it.name == name })
    }

    // ---- downloads ----
    fun downloadFile(trackId: String): File? {
        val dir = filesDir ?: return null
        val f = File(File(dir, "downloads"), "$trackId.audio")
        // A zero-length file at the path counts as not downloaded.
        return f.takeIf { it.exists() && it.length() > 0 }
    }

    fun downloadTarget(trackId: String): File {
        val dir = File(filesDir, "downloads").apply { mkdirs() }
        return File(dir, "$trackId.audio")
    }

    /**
     * Records whose file is gone are hidden here but stay in the stored list.
     */
    fun downloads(): List<Track> = readTracks("downloads").filter { downloadFile(it.id) != null }

    fun recordDownload(track: Track) {
        val cur = readTracks("downloads").filterNot { it.id == track.id }
        writeTracks("downloads", (listOf(track) + cur))
    }

    fun removeDownload(trackId: String) {
        downloadFile(trackId)?.delete()
        writeTracks("downloads", readTracks("downloads").filterNot { it.id == trackId })
    }
}
