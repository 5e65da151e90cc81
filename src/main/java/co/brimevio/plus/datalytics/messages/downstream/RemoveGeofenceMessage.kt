/*
 * Downstream message holding only the id of the geofence to unregister.
 */
package co.brimevio.plus.datalytics.messages.downstream

import app.messaging.upstream.MessageType
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Asks to unregister the geofence with [geofenceId] (the id its GeofenceMessage gave). */
@JsonClass(generateAdapter = true)
data class RemoveGeofenceMessage(@Json(name = "id") val geofenceId: String) {
    /**
     * Ties this message's type number to its generated adapter.
     */
    class Type : MessageType<RemoveGeofenceMessage>(72, ::RemoveGeofenceMessageJsonAdapter)
}
