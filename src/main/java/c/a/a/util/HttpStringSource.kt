/*
 * Wraps a blocking URL fetch as an Rx Single source: subscribing fetches the response for url and
 * emits it, or emits the exception the fetch throws.
 */
package c.a.a.util

import co.brimevio.plus.utils.HttpUtils
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * An rx sources which finds the value of the specified resource URL.
 */
class HttpStringSource(
    private val httpUtils: HttpUtils,
    private val url: String
) : SingleOnSubscribe<String> {

    override fun subscribe(emitter: SingleEmitter<String>) {
        val response = try {
            httpUtils.getURLResponse(url)
        } catch (ex: Exception) {
            emitter.onError(ex)
            return
        }

        // An exception thrown while delivering the value is passed to onError rather than
        // propagating.
        try {
            emitter.onSuccess(response)
        } catch (ex: Exception) {
            emitter.onError(ex)
        }
    }
}
