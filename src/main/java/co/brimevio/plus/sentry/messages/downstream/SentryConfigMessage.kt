/*
 * Binds downstream message type 73 to its generated adapter; each of the four fields is nullable
 * with a null default, so any subset of them may arrive.
 */
package co.brimevio.plus.sentry.messages.downstream

import app.logging.LogLevel
import app.messaging.upstream.MessageType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Crash-report settings; absent fields leave the stored value alone. [reportInterval] is in seconds. */
@JsonClass(generateAdapter = true)
data class SentryConfigMessage(
        @Json(name = "enabled") val enabled: Boolean? = null,
        @Json(name = "dsn") val dsn: String? = null,
        @Json(name = "level") val level: LogLevel? = null,
        @Json(name = "report_interval") val reportInterval: Long? = null
) {
    class Type : MessageType<SentryConfigMessage>(73, ::SentryConfigMessageJsonAdapter)
}
