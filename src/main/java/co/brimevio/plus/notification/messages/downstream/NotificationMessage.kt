/*
 * Moshi models for a downstream notification and its buttons; NotificationMessageRegistration
 * pairs type number 1 with the generated adapter. Every field except messageId has a default, so a
 * payload holding only message_id still parses into a notification with no text, an AppAction and
 * no buttons. The two checks let callers decide whether to apply the LED color and the custom
 * sound before using either.
 */
package co.brimevio.plus.notification.messages.downstream

import app.extensions.isUrl
import app.messaging.upstream.MessageType
import app.notification.actions.Action
import co.brimevio.plus.notification.actions.AppAction
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * A downstream notification (message type 1). Only message_id is required; a missing action opens
 * the app. led_color is a number as text (an ARGB int, e.g. "-16711936").
 */
@JsonClass(generateAdapter = true)
data class NotificationMessage(
    @Json(name = "message_id") val messageId: String,
    @Json(name = "title") val title: String? = null,
    @Json(name = "content") val content: String? = null,
    @Json(name = "big_title") val bigTitle: String? = null,
    @Json(name = "big_content") val bigContent: String? = null,
    @Json(name = "summary") val summary: String? = null,
    @Json(name = "image") val imageUrl: String? = null,
    @Json(name = "icon") val iconUrl: String? = null,
    @Json(name = "big_icon") val bigIconUrl: String? = null,
    @Json(name = "bg_image") val backgroundImageUrl: String? = null,
    @Json(name = "small_icon") val smallIcon: String? = null,
    @Json(name = "small_icon_url") val smallIconUrl: String? = null,
    @Json(name = "use_brimevio_icon") val useBrimevioIcon: Boolean = false,
    @Json(name = "ticker") val ticker: String? = null,
    @Json(name = "action") val action: Action = AppAction(),
    @Json(name = "buttons") val buttons: List<NotificationButton> = emptyList(),
    @Json(name = "permanent") val ongoing: Boolean = false,
    @Json(name = "channel_id") val channelId: String? = null,
    @Json(name = "led_color") val ledColor: String? = null,
    @Json(name = "led_on") val ledOnTime: Int = 500,
    @Json(name = "led_off") val ledOffTime: Int = 1000,
    @Json(name = "sound_url") val soundUrl: String? = null,
    @Json(name = "badge_count") val badgeCount: Int? = null,
    @Json(name = "priority") val priority: Int = 2,
    @Json(name = "custom_content") val customContent: Map<String, Any>? = null
) {
    fun hasValidLedColor(): Boolean = ledColor?.toDoubleOrNull() != null

    // Defers entirely to the isUrl extension, applied to the nullable soundUrl.
    fun hasValidSound(): Boolean = soundUrl.isUrl()

    // Binds message type 1 to the generated NotificationMessageJsonAdapter, which is passed as a
    // constructor reference.
    class NotificationMessageRegistration :
        MessageType<NotificationMessage>(1, ::NotificationMessageJsonAdapter)
}

/** A button of a notification; id may be absent (a hash of the button is used then). */
@JsonClass(generateAdapter = true)
data class NotificationButton(
    @Json(name = "btn_id") val id: String? = null,
    @Json(name = "btn_content") val text: String? = null,
    @Json(name = "btn_icon") val icon: String? = null,
    @Json(name = "btn_action") val action: Action = AppAction()
)
