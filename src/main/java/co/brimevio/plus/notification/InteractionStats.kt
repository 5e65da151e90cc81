/*
 * Record of one notification's publish, click, dismiss and button events, serialised by the
 * generated adapter.
 */
package co.brimevio.plus.notification

import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/** What happened to one posted notification; times are epoch milliseconds. */
@JsonClass(generateAdapter = true)
data class InteractionStats(
    @Json(name = "message_id") val messageId: String,
    @Json(name = "publish_time") val publishTime: Long,
    @Json(name = "click_time") val clickTime: Long? = null,
    @Json(name = "dismiss_time") val dismissTime: Long? = null,
    @Json(name = "button_id") val buttonId: String? = null
) {
    /**
     * Wraps the generated adapter on its own plain Moshi, so it can be created without the
     * caller's Moshi. This works because every field is a String or Long, which built-in adapters
     * handle; adapters added to other Moshi instances never apply here.
     */
    class Adapter : JsonAdapter<InteractionStats>() {
        private val delegate = InteractionStatsJsonAdapter(Moshi.Builder().build())
        override fun fromJson(reader: JsonReader) = delegate.fromJson(reader)
        override fun toJson(writer: JsonWriter, value: InteractionStats?) = delegate.toJson(writer, value)
    }
}
