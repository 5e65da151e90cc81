/*
 * Per-message error counters, serialized through Moshi's generated adapter.
 */
package app.notification

import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/** Per-message counts of recorded errors and of failed build steps (reasons). */
@JsonClass(generateAdapter = true)
data class ErrorStats(
    @Json(name = "errors") val errors: MutableMap<NotificationError, Int> = mutableMapOf(),
    @Json(name = "reasons") val reasons: MutableMap<NotificationElement, Int> = mutableMapOf()
) {
    /**
     * Wraps the generated adapter so it can be created from a Moshi like the other adapters. The
     * maps are mutable, so counts can change in place after reading.
     */
    class Adapter(moshi: Moshi) : JsonAdapter<ErrorStats>() {
        private val delegate = ErrorStatsJsonAdapter(moshi)
        override fun fromJson(reader: JsonReader) = delegate.fromJson(reader)
        override fun toJson(writer: JsonWriter, value: ErrorStats?) = delegate.toJson(writer, value)
    }
}
