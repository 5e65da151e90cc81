/*
 * Handles one geofence transition Intent when invoked. It looks up the geofence component, decodes
 * the GeofencingEvent, and checks each triggering geofence against the listener's stored messages,
 * last-trigger times and trigger counts before passing the message to the listener's handler.
 * Those listener maps are state shared across invocations, and they are updated only for triggers
 * that pass both checks.
 */
package app.geofence

import android.content.Intent
import app.config.ComponentLocator
import app.datalytics.moshi.GeofenceComponent
import c.a.a.util.Duration
import app.logging.Logger
import co.brimevio.plus.datalytics.geofence.GeofenceException
import co.brimevio.plus.internal.ComponentNotAvailableException
import co.brimevio.plus.messaging.ParcelParseException
import com.google.android.gms.location.GeofencingEvent
import java.util.concurrent.TimeUnit

class GeofenceIntentHandler(
    private val intent: Intent
): ()-> Unit {
    override fun invoke() {
        try {
            val component = ComponentLocator.getComponent(GeofenceComponent::class.java)
                ?: throw ComponentNotAvailableException("datalytics")

            val event = GeofencingEvent.fromIntent(intent)

            // An error code of -1 means no error; any other code logs a warning and skips every
            // geofence in the event.
            if (event.errorCode != -1) {
                Logger.warnWithTags("Datalytics", "Geofence", "Error received in geofence service: ${event.errorCode}")
                return
            }

            for (geofence in event.triggeringGeofences) {
                val listener = component.getListener()
                val id = geofence.requestId
                val data = listener.messages[id]
                // An id with no stored data is logged and passed to listener.remove.
                if (data == null) {
                    Logger.errorWithThrowableAndTags("Datalytics", "Geofence", "", GeofenceException(
                            "Geofence triggered but geofence data is missing"),
                            "Id" to id)
                    listener.remove(id)
                    continue
                }

                // --- Check rate limit for geofences
                val now = Duration(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                val lastTriggerTime = listener.rateLimitTimes[id]
                // Skipped when the last accepted trigger is more recent than rateLimit. For
                // example, with a 10-minute limit and a trigger 4 minutes ago, this one is dropped
                // and the timestamp is left unchanged.
                if (data.rateLimit != null && lastTriggerTime != null &&
                        (now - lastTriggerTime) < data.rateLimit) {
                    Logger.debugWithTags("Datalytics", "Geofence", "Geofence triggered but will be prevented due to rate limit.",
                            "Id" to id)
                    continue
                }

                // --- Check geofence limits
                val limit = if (data.limit != null && data.limit >= 0)
                    data.limit else null
                // A null or negative limit means unlimited. With a limit of 3 and a count of 3,
                // the geofence is removed and skipped.
                val triggerCount = listener.triggerCounts[id] ?: 0
                if (limit != null && triggerCount >= limit) {
                    listener.remove(id)
                    if (triggerCount >= limit) {
                        Logger.debugWithTags("Datalytics", "Geofence", "Geofence triggered but it's trigger limit has been reached.",
                                "Id" to id)
                        continue
                    }
                }

                // All checks are passed
                listener.triggerCounts[id] = triggerCount + 1
                // Count and time are recorded before handling, so a handler failure still uses up
                // a trigger.
                listener.rateLimitTimes[id] = now

                // --- We can trigger the geofence!
                Logger.infoWithTags("Datalytics", "Geofence", "Geofence has been triggered",
                        "Id" to id, "Count" to triggerCount + 1)
                try {
                    listener.handler.handle(data.message, data.messageId)

                } catch (e: ParcelParseException) {
                    // Only parse failures are absorbed here, so the loop moves on to the next
                    // geofence.
                    Logger.warnWithThrowableAndTags("Datalytics", "Geofence", "Could not parse geofence content", e)
                }
            }
        } catch (e: Exception) {
            // Any other exception, including a missing component, is logged and ends processing of
            // the remaining geofences.
            Logger.errorWithThrowableAndTags("Datalytics", "Geofence", "", e)
        }
    }
}
