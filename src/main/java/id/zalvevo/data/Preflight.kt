/*
 * Probes a stream URL using the format's own user agent and an open-ended Range header. OkHttp's
 * async callback is bridged into a suspend call that returns the HTTP status code.
 */
package id.zalvevo.data

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

/**
 * GET byte awal pada URL stream dan kembalikan kode status HTTP, atau -1 bila permintaan gagal.
 */
internal suspend fun preflight(format: StreamFormat): Int = try {
    val req = Request.Builder().url(format.url)
        .header("User-Agent", format.userAgent)
        .header("Range", "bytes=0-")
        .build()
    suspendCancellableCoroutine { cont ->
        val call = InnerTube.httpClient.newCall(req)
        // Cancelling the coroutine also cancels the HTTP call, and the isActive guards stop a late
        // callback from resuming a finished continuation.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (cont.isActive) cont.resume(-1)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Reads at most 1024 bytes and ignores any read error, so the status code is
                    // returned even when the body fails. use closes the response afterwards.
                    runCatching { it.body?.byteStream()?.read(ByteArray(1024)) }
                    if (cont.isActive) cont.resume(it.code)
                }
            }
        })
    }
} catch (_: Exception) {
    -1
}
