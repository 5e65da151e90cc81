/*
 * Payload of tag changes. Both fields default to null, so a message can carry only additions, only
 * removals, or both. The parcel base gets TYPE and the generated adapter.
 */
package co.brimevio.plus.messages.upstream

import app.messaging.upstream.BaseParcel
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Tags added (name to value) and tag names removed. */
@JsonClass(generateAdapter = true)
class TagSubscriptionMessage(
    @Json(name = "tags_added") val topics: Map<String, String>? = null,
    @Json(name = "tags_removed") val unsubscribeTopics: List<String>? = null
) : BaseParcel<TagSubscriptionMessage>(TYPE, ::TagSubscriptionMessageJsonAdapter) {
    companion object {
        const val TYPE = 13
    }
}
