// Stand-in for Google Play services location: the fused provider's last location, availability and
// location updates answered from Android's LocationManager.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
    @JvmStatic fun getGeofencingClient(context: Context) = GeofencingClient(context)
}

class LocationAvailability(val isLocationAvailable: Boolean)

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}

class LocationRequest {
    var interval = 3_600_000L
    var fastestInterval = 600_000L
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    var numUpdates = Int.MAX_VALUE
    var expirationDuration = Long.MAX_VALUE
        private set

    fun setExpirationDuration(millis: Long) = apply { expirationDuration = millis }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
        const val PRIORITY_LOW_POWER = 104
    }
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The newest last-known location over the enabled providers, or null. */
    val lastLocation: Task<Location>
        get() = guarded { newestLocation() }

    /** Available when some enabled provider has a last-known location. */
    val locationAvailability: Task<LocationAvailability>
        get() = guarded { LocationAvailability(newestLocation() != null) }

    /**
     * Delivers each location from the enabled providers to [callback] on [looper] until
     * numUpdates were delivered or the request's expiration passes.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> =
            guarded {
                val target = looper ?: Looper.getMainLooper()
                var delivered = 0
                val listener = LocationListener { location ->
                    if (delivered < request.numUpdates) {
                        // numUpdates counts fixes from every provider, so two enabled providers
                        // use it up about twice as fast as Play services' single fused stream.
                        delivered++
                        callback.onLocationResult(LocationResult(listOf(location)))
                        if (delivered >= request.numUpdates) removeLocationUpdates(callback)
                    }
                }
                removeLocationUpdates(callback)
                synchronized(listeners) { listeners[callback] = listener }
                manager.getProviders(true).forEach {
                    // Each provider enabled at this moment reports on its own every
                    // fastestInterval, with interval and priority ignored; Play services fuses one
                    // stream paced by interval and chooses power and accuracy by priority.
                    manager.requestLocationUpdates(it, request.fastestInterval, 0f, listener, target)
                }
                if (request.expirationDuration != Long.MAX_VALUE) {
                    Handler(target).postDelayed({ removeLocationUpdates(callback) }, request.expirationDuration)
                }
                null
            }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        synchronized(listeners) { listeners.remove(callback) }?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private fun newestLocation(): Location? =
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }

    /** A missing location permission fails the task, as Play services does. */
    private fun <T> guarded(block: () -> T?): Task<T> = try {
        Tasks.forResult(block())
    } catch (e: SecurityException) {
        Tasks.forException(e)
    }
}
