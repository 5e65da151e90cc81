/*
 * Supplies device locations as Rx streams from the fused location client, giving empty or false
 * results when no location permission is granted or appManifest.messagingEnabled is false.
 * locationWithTimeout first asks whether location is available, then tries the last known
 * location, and otherwise requests one update. That update arrives through onLocationResult, which
 * pushes it into locationRelay, where the waiting stream takes the first element. Nested listener
 * classes bridge the client task's success and failure callbacks into Maybe and Single emitters.
 */
package c.a.a.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import app.topic.AppManifest
import app.config.RxSchedulers
import app.logging.Logger
import app.rx.ops.PublishRelay
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.functions.Consumer
import util.errors.anyExceptions
import java.util.concurrent.TimeUnit

class LocationTracker(
        private val context: Context,
        private val fusedClient: FusedLocationProviderClient,
        private val appManifest: AppManifest
) : LocationCallback(){
    /**
     * Carries each location from onLocationResult to the stream built in locationWithTimeout.
     */
    private val locationRelay = PublishRelay<Location>()

    /**
     * Runs inside anyExceptions; a null result or null lastLocation forwards nothing, otherwise
     * only the result's latest location is logged and pushed.
     */
    override fun onLocationResult(locationResult: LocationResult?) {
        anyExceptions {
            locationResult?.lastLocation?.let {
                Logger.debug("Location",
                        "New location received ${System.currentTimeMillis()}",
                        "Lat" to it.latitude,
                        "Long" to it.longitude)
                locationRelay.accept(it)
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun lastLocation() : io.reactivex.Maybe<Location> {
        return if (hasLocationPermission() && appManifest.messagingEnabled) {
            // The task's listeners settle the Maybe: a null last location completes it empty, and
            // a task failure emits the exception.
            io.reactivex.Maybe.create<Location> {
                fusedClient.lastLocation
                        .addOnSuccessListener(LastLocationSuccessListener(it))
                        .addOnFailureListener(LastLocationFailureListener(it))
            }
        } else {
            Logger.trace("Location", "Location collection is either disabled or denied. Ignoring...")
            Maybe.empty()
        }
    }

    /**
     * Uses the last known location if one is available, otherwise requests a single location update.
     * Completes empty when the timeout passes or an error occurs.
     */
    @SuppressLint("MissingPermission")
    fun locationWithTimeout(timeout: Duration): Maybe<Location> {
        return if (hasLocationPermission() && appManifest.messagingEnabled) {
            // An unavailable flag or a missing last location both end empty and fall to
            // switchIfEmpty, so an update is requested only then. The timeout spans the whole
            // chain: with timeout 5000 ms and no location after 5 s, the result completes empty.
            // Errors are logged by LocationErrorLogger and then turned into completion, so callers
            // see only a location or empty.
            observeLocationAvailability()
                    .subscribeOn(RxSchedulers.cpuThread())
                    .observeOn(RxSchedulers.cpuThread())
                    .flatMapMaybe { if (it) lastLocation() else Maybe.empty() }
                    .switchIfEmpty(Maybe.defer {
                        // Defer makes this request happen only on subscription to the fallback;
                        // the resulting update reaches onLocationResult, then locationRelay, whose
                        // first element ends this branch.
                        requestLocationUpdates(timeout)
                        locationRelay.firstElement()
                    })
                    .timeout(timeout.millis,
                            TimeUnit.MILLISECONDS,
                            RxSchedulers.cpuThread(),
                            Maybe.empty())
                    .doOnError(LocationErrorLogger)
                    .onErrorComplete()
        } else {
            Logger.trace("Location", "Location collection is either disabled or denied. Ignoring...")
            Maybe.empty()
        }
    }

    /**
     * Either coarse or fine permission is enough.
     */
    fun hasLocationPermission() : Boolean{
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    @SuppressLint("MissingPermission")
    fun observeLocationAvailability(): Single<Boolean> {
        return if (hasLocationPermission() && appManifest.messagingEnabled) {
            // Emits the client's isLocationAvailable flag, or the task's exception.
            Single.create<Boolean> {
                fusedClient.locationAvailability
                        .addOnSuccessListener(AvailabilitySuccessListener(it))
                        .addOnFailureListener(AvailabilityFailureListener(it))
            }
        } else {
            Logger.trace("Location", "Location collection is either disabled or denied. Ignoring...")
            // Disabled or denied collection yields false rather than an error.
            Single.just(false)
        }
    }

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(timeout: Duration) {
        Logger.trace("Location", "Requesting location update")
        // numUpdates = 1 ends the request after one delivery; interval and fastestInterval are in
        // milliseconds, so 10 s and 2 s.
        val locationRequest = LocationRequest().apply {
            interval = 10000
            fastestInterval = 2000
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            numUpdates = 1
        }

        // The request also expires after timeout.millis, the same span locationWithTimeout waits,
        // so the client stops asking once the caller has stopped waiting.
        locationRequest.setExpirationDuration(timeout.millis)

        // Registers this object as the callback with delivery on the main looper, so
        // onLocationResult runs on the main thread, not the cpuThread scheduler.
        fusedClient.requestLocationUpdates(locationRequest, this, Looper.getMainLooper())
    }

    /**
     * A null location completes the Maybe empty instead of failing it.
     */
    class LastLocationSuccessListener(private val emitter: MaybeEmitter<Location>) : OnSuccessListener<Location> {
        override fun onSuccess(location: Location?) {
            Logger.trace("Location", "Last known location retrieved",
                    "Location" to (location?.let { "${it.latitude} ${it.longitude}" }),
                    "Time" to (location?.time))
            if (location == null) {
                emitter.onComplete()
            } else {
                emitter.onSuccess(location)
            }
        }
    }

    class LastLocationFailureListener(private val emitter: MaybeEmitter<Location>) : OnFailureListener {
        override fun onFailure(exception: Exception) {
            emitter.onError(exception)
        }
    }

    /**
     * Shared error consumer for locationWithTimeout; it logs only the throwable.
     */
    object LocationErrorLogger : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            Logger.errorThrowableOnly("Location", throwable)
        }
    }

    /**
     * A false flag makes locationWithTimeout skip the last-location lookup and go straight to
     * requesting an update.
     */
    class AvailabilitySuccessListener(private val emitter: SingleEmitter<Boolean>) : OnSuccessListener<LocationAvailability> {
        override fun onSuccess(locationAvailability: LocationAvailability) {
            emitter.onSuccess(locationAvailability.isLocationAvailable)
        }
    }

    class AvailabilityFailureListener(private val emitter: SingleEmitter<Boolean>) : OnFailureListener {
        override fun onFailure(exception: Exception) {
            emitter.onError(exception)
        }

    }
}
