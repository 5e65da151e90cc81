/*
 * Upstream event message. Its generated adapter writes the name, the action and the data map,
 * which may be null.
 */
package co.brimevio.plus.analytics.messages.upstream

import app.messaging.upstream.BaseParcel
import app.sdk.core.EventAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A named event of the host app (e.g. from its web page) with optional data. */
@JsonClass(generateAdapter = true)
class EventMessage(
    @Json(name = "name") val name: String,
    @Json(name = "action") val action: EventAction,
    @Json(name = "data") val data: Map<String, Any?>?
) : BaseParcel<EventMessage>(TYPE, ::EventMessageJsonAdapter) {
    companion object {
        /**
         * Message type number handed to BaseParcel together with the generated adapter.
         */
        const val TYPE = 43
    }
}
