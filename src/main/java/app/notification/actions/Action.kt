package app.notification.actions

import com.squareup.moshi.JsonClass
import notification.adapter.NotificationHandler

/**
 * A notification action (content or button click). The JSON carries its kind in "action_type";
 * Moshi finds [ActionJsonAdapter] through the JsonClass generator lookup.
 */
@JsonClass(generateAdapter = true, generator = "action_type")
interface Action : NotificationHandler
