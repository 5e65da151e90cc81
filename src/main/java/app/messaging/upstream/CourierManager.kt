/*
 * Holds the couriers that can send parcels and gives each subscriber those currently available.
 */
package app.messaging.upstream

import app.topic.AppManifest
import app.config.MoshiProvider
import app.messaging.fcm.FcmMessaging
import app.sdk.core.messaging.fcm.FcmServiceManager
import io.reactivex.Observable

class CourierManager(
    val moshi: MoshiProvider,
    val fcmServiceManager: FcmServiceManager,
    val fcmMessaging: FcmMessaging,
    val appManifest: AppManifest
) {

    private val outboundCouriers: MutableSet<ParcelSender> = mutableSetOf()

    init {
        // FCM is the one courier; it is off when the manifest disables it.
        if (appManifest.fcmEnabled) outboundCouriers.add(fcmMessaging)
    }

    /**
     * Deferred so availability is checked at each subscription, not once at construction. With FCM
     * disabled the stream is empty.
     */
    val couriersObservable: Observable<ParcelSender> = Observable.defer {
        Observable.fromIterable(outboundCouriers.filter { it.isAvailable })
    }
}
