/*
 * Cancellation handler that cancels the wrapped OkHttp call whatever cause it receives.
 */
package id.zalvevo.data

import okhttp3.Call

/** Cancels the OkHttp call when the waiting coroutine is cancelled. */
internal class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) { call.cancel() }
}
