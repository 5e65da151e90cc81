/*
 * Upstream report of what became of one notification, sent as parcel type 2 and serialized by its
 * generated adapter; status carries one of the companion's three strings.
 */
package co.brimevio.plus.notification.messages.upstream

import app.messaging.upstream.BaseParcel
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Reports what became of a notification: [status] is "published", "clicked" (with [buttonId] for
 * a button) or "dismissed". Times are epoch milliseconds.
 */
@JsonClass(generateAdapter = true)
class NotificationInteractionMessage(
    @Json(name = "orig_msg_id") val originalMessageId: String,
    @Json(name = "status") val status: String,
    @Json(name = "btn_id") val buttonId: String? = null,
    @Json(name = "publish_time") val publishTime: Long? = null,
    @Json(name = "time") val time: Long
) : BaseParcel<NotificationInteractionMessage>(TYPE, ::NotificationInteractionMessageJsonAdapter) {
    /**
     * TYPE is the number handed to BaseParcel above, so changing it changes how every such report
     * is tagged.
     */
    companion object {
        const val TYPE = 2
        const val PUBLISHED = "published"
        const val CLICKED = "clicked"
        const val DISMISSED = "dismissed"
    }
}
