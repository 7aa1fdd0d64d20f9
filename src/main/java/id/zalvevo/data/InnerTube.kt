/*
 * The InnerTube music API client: one OkHttp client for the whole app, JSON posts with the shared
 * visitorData, the list of player clients, the renderer-walking helpers that the page parsers use,
 * and the stream diagnostics shown in Settings. When the system property zalvevo.server is set
 * (for example http://127.0.0.1:8765), every request goes to that server instead of its own host.
 */
package id.zalvevo.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object InnerTube {
    private const val WEB_UA =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131.0 Safari/537.36"

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request()
            val server = System.getProperty("zalvevo.server")?.takeIf { it.isNotBlank() }?.toHttpUrl()
            chain.proceed(
                if (server == null) req
                else req.newBuilder().url(
                    req.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build(),
                ).build(),
            )
        }
        .build()

    class InnerTubeException(message: String) : Exception(message)

    /** Ranked candidates and the index of the one whose preflight passed. */
    data class ResolvedStream(val candidates: List<StreamFormat>, val chosenIndex: Int)

    data class PlayerResult(val formats: List<StreamFormat>, val loudnessDb: Double?)

    /** One player client: its name, the client JSON sent as context, its id header, host and UA. */
    data class Client(val name: String, val client: JSONObject, val clientId: String, val host: String, val ua: String)

    @Volatile var visitorData: String? = null
    val visitorMutex = Mutex()

    @JvmName("updateVisitorData")
    fun setVisitorData(value: String?) {
        if (!value.isNullOrBlank()) visitorData = value
    }

    @Volatile var lastDiagnostics: List<String> = emptyList()

    fun addDiagnostic(line: String) {
        lastDiagnostics = (lastDiagnostics + line).takeLast(80)
    }

    fun webRemixContext(): JSONObject = JSONObject().put(
        "client",
        JSONObject().put("clientName", "WEB_REMIX").put("clientVersion", "1.20241211.01.00")
            .put("hl", "id").put("gl", "ID").apply { visitorData?.let { put("visitorData", it) } },
    )

    fun clients(): List<Client> = listOf(
        Client(
            "ANDROID_MUSIC",
            JSONObject().put("clientName", "ANDROID_MUSIC").put("clientVersion", "7.27.52")
                .put("androidSdkVersion", 34).put("hl", "id").put("gl", "ID"),
            "21", "music.youtube.com",
            "com.google.android.apps.youtube.music/7.27.52 (Linux; U; Android 14) gzip",
        ),
        Client(
            "IOS",
            JSONObject().put("clientName", "IOS").put("clientVersion", "19.45.4")
                .put("deviceModel", "iPhone16,2").put("hl", "id").put("gl", "ID"),
            "5", "youtubei.googleapis.com",
            "com.google.ios.youtube/19.45.4 (iPhone16,2; U; CPU iOS 18_1 like Mac OS X)",
        ),
        Client(
            "WEB_REMIX",
            JSONObject().put("clientName", "WEB_REMIX").put("clientVersion", "1.20241211.01.00")
                .put("hl", "id").put("gl", "ID"),
            "67", "music.youtube.com", WEB_UA,
        ),
    )

    /** POST body as JSON; a non-2xx answer throws InnerTubeException. */
    suspend fun postJson(
        url: String,
        body: JSONObject,
        userAgent: String,
        headers: Map<String, String>? = null,
    ): JSONObject {
        val req = Request.Builder().url(url)
            .header("User-Agent", userAgent)
            .apply { headers?.forEach { (k, v) -> header(k, v) } }
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val (code, text) = suspendCancellableCoroutine { cont ->
            val call = httpClient.newCall(req)
            cont.invokeOnCancellation(CallCanceller(call))
            call.enqueue(CancellableCallback(cont))
        }
        if (code !in 200..299) throw InnerTubeException("HTTP $code")
        return JSONObject(text)
    }

    /** Music endpoint (search, browse, music/get_search_suggestions) with the web remix context. */
    suspend fun musicPost(endpoint: String, body: JSONObject): JSONObject {
        if (!body.has("context")) body.put("context", webRemixContext())
        val json = postJson(
            "https://music.youtube.com/youtubei/v1/$endpoint?key=YOUR_INNERTUBE_API_KEY&prettyPrint=false",
            body, WEB_UA,
        )
        setVisitorData(json.optJSONObject("responseContext")?.optString("visitorData"))
        return json
    }

    /** Audio formats with a direct URL from one client; each outcome adds a line to notes. */
    suspend fun playerFormatsForClient(videoId: String, c: Client, notes: MutableList<String>): List<StreamFormat> {
        val headers = mutableMapOf(
            "X-YouTube-Client-Name" to c.clientId,
            "X-YouTube-Client-Version" to c.client.optString("clientVersion"),
        )
        visitorData?.let { headers["X-Goog-Visitor-Id"] = it }
        val json = postJson(
            "https://${c.host}/youtubei/v1/player?key=YOUR_API_KEY&prettyPrint=false",
            JSONObject().put("context", JSONObject().put("client", c.client)).put("videoId", videoId)
                .put("contentCheckOk", true).put("racyCheckOk", true),
            c.ua, headers,
        )
        setVisitorData(json.optJSONObject("responseContext")?.optString("visitorData"))
        val status = json.optJSONObject("playabilityStatus")
        if (status?.optString("status") != "OK") {
            notes.add("${c.name}: ${status?.optString("status").orEmpty()} ${status?.optString("reason").orEmpty()}".trim())
            return emptyList()
        }
        val streaming = json.optJSONObject("streamingData")
        val loudness = streaming?.optJSONObject("audioConfig")?.optDouble("loudnessDb")?.takeIf { !it.isNaN() }
        val arr = streaming?.optJSONArray("adaptiveFormats") ?: JSONArray()
        val audio = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("mimeType").startsWith("audio/") && it.optString("url").isNotEmpty() }
            .map {
                StreamFormat(
                    it.optInt("itag"), it.optString("mimeType"), it.optInt("bitrate"), it.optString("url"),
                    loudness, c.name, c.ua,
                )
            }
        notes.add("${c.name}: OK, ${audio.size} format audio")
        return audio
    }

    suspend fun preflight(format: StreamFormat): Int = id.zalvevo.data.preflight(format)

    suspend fun refreshSession() = id.zalvevo.data.refreshSession()

    /** Every object stored under key name, anywhere in the tree, in document order. */
    fun collectNamed(node: Any?, name: String, out: MutableList<JSONObject>) {
        when (node) {
            is JSONObject -> node.keys().forEach { k ->
                val v = node.opt(k)
                if (k == name && v is JSONObject) out.add(v)
                collectNamed(v, name, out)
            }
            is JSONArray -> for (i in 0 until node.length()) collectNamed(node.opt(i), name, out)
        }
    }

    /** Every list item renderer in the tree (songs, and artist/album/playlist rows). */
    fun collectRenderers(node: Any?, out: MutableList<JSONObject>) =
        collectNamed(node, "musicResponsiveListItemRenderer", out)

    /** Joined text of {"runs": [{"text": ...}]}, or "" when absent. */
    fun runsOf(text: JSONObject?): String {
        val runs = text?.optJSONArray("runs") ?: return text?.optString("simpleText").orEmpty()
        return (0 until runs.length()).joinToString("") { runs.optJSONObject(it)?.optString("text").orEmpty() }
    }

    /** Largest (last) thumbnail URL found under the given thumbnail object. */
    fun thumbUrl(thumb: JSONObject?): String? {
        val arr = thumbnailsIn(thumb) ?: return null
        return arr.optJSONObject(arr.length() - 1)?.optString("url")?.takeIf { it.isNotEmpty() }
    }

    private fun thumbnailsIn(node: Any?): JSONArray? = (node as? JSONObject)?.let { o ->
        o.optJSONArray("thumbnails") ?: o.keys().asSequence().firstNotNullOfOrNull { thumbnailsIn(o.opt(it)) }
    }

    /** Text of a flex column: {"musicResponsiveListItemFlexColumnRenderer": {"text": {"runs": ...}}}. */
    fun runsText(column: JSONObject?): String =
        runsOf(column?.optJSONObject("musicResponsiveListItemFlexColumnRenderer")?.optJSONObject("text"))

    private fun pageTypeOf(endpoint: JSONObject?): String =
        endpoint?.optJSONObject("browseEndpointContextSupportedConfigs")
            ?.optJSONObject("browseEndpointContextMusicConfig")?.optString("pageType").orEmpty()

    /** A song row, or null when the row has no video id (artist, album or playlist rows). */
    fun parseTrack(
        item: JSONObject,
        artist: String? = null,
        cover: String? = null,
        artistBrowseId: String? = null,
    ): Track? {
        val cols = item.optJSONArray("flexColumns") ?: return null
        val titleRuns = cols.optJSONObject(0)?.optJSONObject("musicResponsiveListItemFlexColumnRenderer")
            ?.optJSONObject("text")?.optJSONArray("runs")
        val videoId = item.optJSONObject("playlistItemData")?.optString("videoId")?.takeIf { it.isNotEmpty() }
            ?: titleRuns?.optJSONObject(0)?.optJSONObject("navigationEndpoint")
                ?.optJSONObject("watchEndpoint")?.optString("videoId")?.takeIf { it.isNotEmpty() }
            ?: return null
        val title = runsText(cols.optJSONObject(0)).trim()
        if (title.isEmpty()) return null
        val subRuns = cols.optJSONObject(1)?.optJSONObject("musicResponsiveListItemFlexColumnRenderer")
            ?.optJSONObject("text")?.optJSONArray("runs") ?: JSONArray()
        val runs = (0 until subRuns.length()).mapNotNull { subRuns.optJSONObject(it) }
        val artistRun = runs.firstOrNull {
            pageTypeOf(it.optJSONObject("navigationEndpoint")?.optJSONObject("browseEndpoint")) == "MUSIC_PAGE_TYPE_ARTIST"
        }
        val durationText = runsOf(
            item.optJSONArray("fixedColumns")?.optJSONObject(0)
                ?.optJSONObject("musicResponsiveListItemFixedColumnRenderer")?.optJSONObject("text"),
        ).ifEmpty { runs.lastOrNull()?.optString("text").orEmpty() }
        return Track(
            id = videoId,
            title = title,
            artist = artistRun?.optString("text") ?: artist?.takeIf { it.isNotEmpty() }
                ?: runs.firstOrNull()?.optString("text").orEmpty(),
            artworkUrl = thumbUrl(item.optJSONObject("thumbnail")) ?: cover,
            durationMs = parseDuration(durationText),
            artistId = artistRun?.optJSONObject("navigationEndpoint")?.optJSONObject("browseEndpoint")
                ?.optString("browseId") ?: artistBrowseId,
        )
    }

    /** "3:45" or "1:02:03" to milliseconds; anything else gives 0. */
    private fun parseDuration(text: String): Long {
        val parts = text.trim().split(":")
        if (parts.size !in 2..3) return 0
        return parts.fold(0L) { acc, p -> acc * 60 + (p.toLongOrNull() ?: return 0) } * 1000
    }

    /** A carousel card (album, playlist, single or artist), or null without a browse id. */
    fun parseTwoRow(item: JSONObject): Entity? {
        val ep = item.optJSONObject("navigationEndpoint")?.optJSONObject("browseEndpoint") ?: return null
        val id = ep.optString("browseId").takeIf { it.isNotEmpty() } ?: return null
        val title = runsOf(item.optJSONObject("title")).trim()
        if (title.isEmpty()) return null
        return Entity(
            id = id,
            title = title,
            subtitle = runsOf(item.optJSONObject("subtitle")),
            artworkUrl = thumbUrl(item.optJSONObject("thumbnailRenderer")),
            type = when (pageTypeOf(ep)) {
                "MUSIC_PAGE_TYPE_ARTIST" -> EntityType.ARTIST
                "MUSIC_PAGE_TYPE_PLAYLIST" -> EntityType.PLAYLIST
                else -> EntityType.ALBUM
            },
        )
    }
}

/** Extension forms used by the grouped search. */
internal fun JSONObject?.runsOf(): String = InnerTube.runsOf(this)
internal fun JSONObject?.thumbUrl(): String? = InnerTube.thumbUrl(this)
internal fun JSONObject?.runsText(): String = InnerTube.runsText(this)
