/*
 * Blocking OkHttp GET helper with one shared client, using 30-second connect and read timeouts.
 */
package co.brimevio.plus.utils

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/** Plain HTTP GETs for the SDK. */
class HttpUtils {
    private val client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()

    /** The body of a GET of [url]; throws IOException on a failed request or non-2xx status. */
    @Throws(IOException::class)
    fun getURLResponse(url: String): String {
        // use closes the response, and with it the connection, on every path including the throw.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("GET $url failed with HTTP ${response.code()}")
            // A 2xx answer without a body yields an empty string, not null.
            return response.body()?.string() ?: ""
        }
    }

    private companion object {
        const val TIMEOUT_SECONDS = 30L
    }
}
