package app.extensions

import c.a.a.util.Duration
import java.util.concurrent.TimeUnit

fun millis(amount: Long) = Duration(amount, TimeUnit.MILLISECONDS)

fun seconds(amount: Long) = Duration(amount, TimeUnit.SECONDS)

/** True for an http(s) URL with a host; null and blank are not URLs. */
fun String?.isUrl(): Boolean {
    if (isNullOrBlank()) return false
    val uri = try { java.net.URI(trim()) } catch (e: java.net.URISyntaxException) { return false }
    return (uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) && !uri.host.isNullOrEmpty()
}
