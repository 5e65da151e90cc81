/*
 * Payload of user identifier changes, written by the generated adapter under email, phone_number
 * and custom_id. TYPE is passed to the parcel base.
 */
package co.brimevio.plus.messages.upstream

import app.messaging.upstream.BaseParcel
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** The user's current email, phone number and custom id; null ones are unset. */
@JsonClass(generateAdapter = true)
class UserIdUpdateMessage(
    @Json(name = "email") val email: String?,
    @Json(name = "phone_number") val phoneNumber: String?,
    @Json(name = "custom_id") val customId: String?
) : BaseParcel<UserIdUpdateMessage>(TYPE, ::UserIdUpdateMessageJsonAdapter) {
    companion object {
        const val TYPE = 14
    }
}
