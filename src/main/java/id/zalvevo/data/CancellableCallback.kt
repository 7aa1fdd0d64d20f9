/*
 * Bridges an asynchronous OkHttp call to a suspended coroutine, which resumes with the status code
 * and body text, or with the IOException.
 */
package id.zalvevo.data

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CancellableCallback(
    private val cont: CancellableContinuation<Pair<Int, String>>,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The isActive check skips resuming once the continuation is cancelled or already
        // completed.
        if (cont.isActive) cont.resumeWithException(e)
    }
    override fun onResponse(call: Call, response: Response) {
        // The use block closes the response. A missing body becomes an empty string, and
        // non-success codes still resume normally; a body cut off while reading resumes with its
        // IOException.
        response.use { r ->
            val body = try { r.body?.string() ?: "" } catch (e: IOException) { return onFailure(call, e) }
            if (cont.isActive) cont.resume(r.code to body)
        }
    }
}
