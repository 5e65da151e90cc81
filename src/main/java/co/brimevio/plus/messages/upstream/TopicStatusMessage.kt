/*
 * Payload reporting one topic's subscription change. It is written by the generated adapter, with
 * TYPE passed to the parcel base.
 */
package co.brimevio.plus.messages.upstream

import app.messaging.upstream.BaseParcel
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A topic subscribed ([status] 0) or unsubscribed ([status] 1). */
@JsonClass(generateAdapter = true)
class TopicStatusMessage(
    @Json(name = "topic") val topic: String,
    @Json(name = "status") val status: Int
) : BaseParcel<TopicStatusMessage>(TYPE, ::TopicStatusMessageJsonAdapter) {
    companion object {
        const val TYPE = 12
    }
}
