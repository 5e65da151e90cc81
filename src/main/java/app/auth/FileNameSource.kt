/*
 * Sends a HEAD request to the given URL and emits the file name taken from the Content-Disposition
 * header. It emits an empty string when the call, the header or its parsing fails, so the emitter
 * never signals an error.
 */
package app.auth

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

import okhttp3.Request

import timber.log.Timber

class FileNameSource(
    private val clientHolder: ClientHolder,
    private val url: String
) : SingleOnSubscribe<String> {

    override fun subscribe(emitter: SingleEmitter<String>) {
        val request = Request.Builder()
            .url(url)
            .head()
            .build()

        val response = try {
            clientHolder.client.newCall(request).execute()
        } catch (e: Exception) {
            Timber.e(e)
            emitter.onSuccess("")
            return
        }

        // For "attachment; filename=a.pdf" the header splits on ";" and then "=" to give a.pdf.
        // Quotes, if sent, are kept, and a part without "=" throws and falls to the empty result.
        try {
            // The file name is the value of the "filename" part of the Content-Disposition header
            val contentDisposition = response.headers()["Content-Disposition"]
                ?.split(";")
                ?.find { "filename" in it }
                ?.split("=")?.get(1)
            emitter.onSuccess(contentDisposition ?: "")
        } catch (e: Exception) {
            Timber.e(e)
            emitter.onSuccess("")
        } finally {
            // The response is closed on both parse paths.
            response.close()
        }
    }

}
