/*
 * Defines the registration payload. The generated adapter writes each property under its @Json
 * name, and the parcel base receives TYPE and the adapter's constructor reference. Brand, model
 * and app may be null; every other field is required.
 */
package co.brimevio.plus.messages.upstream

import app.messaging.upstream.BaseParcel
import co.brimevio.plus.messages.common.ApplicationDetail
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Registers this install's FCM token with the device and app details. */
@JsonClass(generateAdapter = true)
class RegistrationMessage(
    @Json(name = "fcm_token") val fcmToken: String,
    @Json(name = "cause") val cause: String,
    @Json(name = "device_brand") val brand: String?,
    @Json(name = "device_model") val model: String?,
    @Json(name = "os_version") val osVersion: String,
    @Json(name = "screen_width") val screenWidth: Int,
    @Json(name = "screen_height") val screenHeight: Int,
    @Json(name = "locale") val locale: String,
    @Json(name = "time_zone") val timeZone: String,
    @Json(name = "app") val app: ApplicationDetail?,
    @Json(name = "topics") val topics: List<String>
) : BaseParcel<RegistrationMessage>(TYPE, ::RegistrationMessageJsonAdapter) {
    companion object {
        /**
         * Type code handed to the parcel base for this message.
         */
        const val TYPE = 10
    }
}
