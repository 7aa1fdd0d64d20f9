/*
 * Loads thumbnail bitmaps over HTTP into a size-bounded in-memory cache, keyed by url plus a size
 * bucket. load rounds the requested size to 128, 256 or 512 and returns a cache hit at once.
 * Otherwise it joins or starts one shared download per key, with at most four running at a time on
 * the IO dispatcher. Each finished download is decoded downsampled and stored under its key, while
 * trim and seedCache act on the same cache from outside.
 */
package id.zalvevo.ui

import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import id.zalvevo.data.ImageSizing
import id.zalvevo.data.InnerTube
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Thumbnail loader dengan cache in-memory TERBATAS ukuran (LruCache per-KB)
 * + dedup in-flight + limit concurrency.
 */
object ArtCache {
    // 12 MB, ukuran dihitung dalam KB
    private val cache = object : LruCache<String, Bitmap>(12 * 1024) {
        // Entries are counted in KB, at least 1, so the 12 * 1024 limit means about 12 MB; for
        // example, a 200x200 RGB_565 bitmap is 80000 bytes, counted as 78.
        override fun sizeOf(key: String, value: Bitmap) = (value.byteCount / 1024).coerceAtLeast(1)
    }
    /**
     * Pending downloads by key; every access is synchronized on this map, so concurrent callers
     * for one key await the same Deferred.
     */
    private val inFlight = LinkedHashMap<String, Deferred<Bitmap?>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Caps concurrent downloads at four; further jobs suspend until a permit frees up.
     */
    private val semaphore = Semaphore(4)

    /** Client turunan dari [InnerTube] dengan timeout lebih pendek. */
    private val client = InnerTube.httpClient.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Isi semua bucket ukuran untuk url dengan bitmap yang sama. */
    internal fun seedCache(url: String, bmp: Bitmap) {
        // The same bitmap instance goes under all three keys, so a later load at any targetPx hits
        // without downloading.
        listOf(128, 256, 512).forEach { px -> cache.put("$url@$px", bmp) }
    }

    /** Ikut memangkas kalau RAM sempit. */
    fun trim(level: Int) {
        runCatching {
            // Levels at or above TRIM_MEMORY_RUNNING_LOW drop everything; lower levels shrink to 6
            // MB, half the limit.
            if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) cache.evictAll()
            else cache.trimToSize(6 * 1024)
        }
    }

    /** Bulatkan target ukuran ke bucket cache terdekat (128/256/512). */
    private fun bucket(targetPx: Int) = when {
        // For example, 100 gives 128, 200 gives 256, and both 300 and 1000 give 512.
        targetPx <= 128 -> 128; targetPx <= 256 -> 256; else -> 512
    }

    /** Muat bitmap untuk url pada bucket ukuran terdekat; null bila gagal. */
    suspend fun load(url: String?, targetPx: Int = 512): Bitmap? {
        if (url == null) return null
        // The url@px key format must match the one seedCache writes.
        val px = bucket(targetPx); val key = "$url@$px"
        cache.get(key)?.let { return it }
        // getOrPut under the lock makes check-and-insert atomic; without it two callers could
        // start two downloads for one key.
        val job = synchronized(inFlight) {
            inFlight.getOrPut(key) {
                // The completion handler removes the entry, so a failed key can be requested
                // again.
                scope.async {
                    semaphore.withPermit {
                        // Network and decode exceptions become a null result instead of
                        // propagating.
                        runCatching {
                            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                                val bytes = if (resp.isSuccessful) resp.body?.bytes() else null
                                // A non-successful response or a missing body yields null.
                                if (bytes != null) {
                                    // Decode 2-pass: baca dimensi dulu (header saja),
                                    // lalu decode dengan sample size yang sesuai.
                                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                                    // With inJustDecodeBounds only outWidth and outHeight are
                                    // filled, and no pixels are allocated.
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
                                        inSampleSize = ImageSizing.sampleSize(bounds.outWidth, bounds.outHeight, px)
                                        inPreferredConfig = Bitmap.Config.RGB_565 // setengah RAM, cukup untuk art kecil
                                    })
                                } else null
                            }
                        }.getOrNull()
                    }
                }.also { it.invokeOnCompletion { synchronized(inFlight) { inFlight.remove(key) } } }
            }
        }
        // Every awaiting caller puts the result into the cache; a null is never cached, so the
        // next load retries.
        return job.await()?.also { cache.put(key, it) }
    }
}
