/*
 * Helpers for a parcel's payload providers. A provider's error is logged by [PayloadErrorHandler]
 * and replaced by an empty map from [PayloadErrorFallback]. Each resulting map is then merged into
 * the parcel's extras by [ExtrasCollector].
 */
package app.messaging.upstream

import app.logging.Logger
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

/** Logs a payload provider's failure; BaseParcel then uses an empty payload. */
object PayloadErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Logger.errorWithThrowable("Messaging", "Collecting message payload failed", t)
    }
}

object PayloadErrorFallback : Function<Throwable, Map<String, Any?>> {
    /**
     * An empty map adds nothing to the extras, so a failed provider leaves no trace in the parcel.
     */
    override fun apply(t: Throwable): Map<String, Any?> = emptyMap()
}

/** Adds a provider's payload to the parcel's extras; null values are left out. */
class ExtrasCollector(private val parcel: BaseParcel<*>) : Consumer<Map<String, Any?>> {
    override fun accept(payload: Map<String, Any?>) {
        // Locks on the parcel so that providers finishing on different threads do not race when
        // creating or filling the extras map.
        synchronized(parcel) {
            val extras = parcel.extras ?: mutableMapOf<String, Any>().also { parcel.extras = it }
            // Later payloads overwrite earlier keys. A null value never removes an existing key,
            // e.g. {"a": null} leaves a previous "a" in place.
            payload.forEach { (key, value) -> if (value != null) extras[key] = value }
        }
    }
}
