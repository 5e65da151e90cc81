/*
 * Holds one geofence read from a downstream message: two ids, a centre point, a radius, an
 * optional expiry, trigger and timing settings, and a free-form message map. Properties without a
 * default must be present in the JSON, and the rest fall back to the defaults shown.
 */
package co.brimevio.plus.datalytics.messages.downstream

import app.messaging.upstream.MessageType
import c.a.a.util.Millis
import c.a.a.util.Duration

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import java.util.Date

@JsonClass(generateAdapter = false) // GeofenceMessageJsonAdapter is hand-written
data class GeofenceMessage(
    @Json(name = "message_id") val messageId: String,
    @Json(name = "id") val id: String,
    @Json(name = "lat") val lat: Double,
    @Json(name = "long") val long: Double,
    @Json(name = "radius") val radius: Float,
    @Json(name = "expiration_date") val expirationDate: Date? = null,
    @Json(name = "trigger") val trigger: Int = 1,
    @Json(name = "trigger_on_init") val triggerOnInit: Boolean? = null,
    @Millis @Json(name = "dwell_time") val dwellTime: Duration? = null,
    @Millis @Json(name = "responsiveness") val responsiveness: Duration? = null,
    @Json(name = "limit") val limit: Int? = null,
    @Millis @Json(name = "rate_limit") val rateLimit: Duration? = null,
    @Json(name = "message") val message: Map<String, Any>
) {
    /**
     * Pairs the number 71 with a reference to the adapter's constructor, which takes a Moshi.
     */
    class GeofenceMessageRegistration : MessageType<GeofenceMessage>(71, ::GeofenceMessageJsonAdapter)
}
