package app.messaging.upstream

import app.topic.AppManifest
import app.config.MoshiProvider
import app.messaging.fcm.FcmMessaging
import app.messaging.upstream.fcm.FcmServiceManager
import io.reactivex.Observable

class CourierManager(
    val moshi: MoshiProvider,
    val fcmServiceManager: FcmServiceManager,
    val fcmMessaging: FcmMessaging,
    val appManifest: AppManifest
) {

    private val outboundCouriers: MutableSet<ParcelSender> = mutableSetOf()

    /**
     * defer reads the set at each subscription, so couriers added later are included.
     */
    val couriersObservable: Observable<ParcelSender> = Observable.defer {
        Observable.fromIterable(outboundCouriers)
    }
}
