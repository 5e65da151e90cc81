/*
 * Javax Provider factories for the FCM side of the graph. Each get() builds a new instance from
 * dependencies pulled at that moment. FcmServiceManager sits at the root: the token store,
 * messaging and topic subscriber all take it. FcmMessaging also takes the upstream messenger and
 * the inbound courier.
 */
package app.sdk.core.messaging.fcm

import android.content.Context
import app.config.MoshiProvider
import app.messaging.fcm.FcmContext
import app.messaging.fcm.FcmInboundCourier
import app.messaging.fcm.FcmMessaging
import app.messaging.upstream.UpstreamMessenger
import app.topic.AppManifest
import c.a.a.util.PreferenceStore
import co.brimevio.plus.messaging.fcm.FcmTopicSubscriber
import javax.inject.Provider

class FcmServiceManagerProvider(
    private val context: Provider<Context>,
    private val appManifest: Provider<AppManifest>
) : Provider<FcmServiceManager> {
    override fun get() = FcmServiceManager(context.get(), appManifest.get())
}

class FcmTokenStoreProvider(
    private val fcmServiceManager: Provider<FcmServiceManager>,
    private val store: Provider<PreferenceStore>
) : Provider<FcmTokenStore> {
    override fun get() = FcmTokenStore(fcmServiceManager.get(), store.get())
}

class FcmContextProvider(
    private val fcmTokenStore: Provider<FcmTokenStore>,
    private val fcmMessaging: Provider<FcmMessaging>
) : Provider<FcmContext> {
    override fun get() = FcmContext(fcmTokenStore.get(), fcmMessaging.get())
}

/**
 * Despite the Impl name, this is a Provider that builds a new FcmInboundCourier on each get().
 */
class FcmInboundCourierImpl(private val postOffice: Provider<UpstreamMessenger>) : Provider<FcmInboundCourier> {
    override fun get() = FcmInboundCourier(postOffice.get())
}

class FcmMessagingProvider(
    private val postOffice: Provider<UpstreamMessenger>,
    private val moshi: Provider<MoshiProvider>,
    private val inboundCourier: Provider<FcmInboundCourier>,
    private val fcmServiceManager: Provider<FcmServiceManager>
) : Provider<FcmMessaging> {
    override fun get() = FcmMessaging(postOffice.get(), moshi.get(), inboundCourier.get(), fcmServiceManager.get())
}

/**
 * Despite the Impl name, this is a Provider that builds a new FcmTopicSubscriber on each get().
 */
class FcmTopicSubscriberImpl(private val fcmServiceManager: Provider<FcmServiceManager>) : Provider<FcmTopicSubscriber> {
    override fun get() = FcmTopicSubscriber(fcmServiceManager.get())
}
