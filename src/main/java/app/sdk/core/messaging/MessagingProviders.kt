/*
 * Javax Provider factories for the upstream messaging graph. Each get() builds a new instance and
 * pulls every dependency from its own Provider at that moment. A dependency is therefore shared
 * only if its Provider keeps returning the same object. The messenger sits in the middle: the
 * sender, the FCM classes and the analytics view all take it as "postOffice".
 */
package app.sdk.core.messaging

import android.content.Context
import app.config.MoshiProvider
import app.messaging.fcm.FcmMessaging
import app.messaging.upstream.CourierManager
import app.messaging.upstream.UpstreamMessenger
import app.messaging.upstream.UpstreamSender
import app.sdk.core.Collector
import app.sdk.core.base.SdkConfig
import app.sdk.core.base.task.MessageQueue
import app.sdk.core.messaging.fcm.FcmServiceManager
import app.sdk.core.messaging.fcm.FcmTokenStore
import app.sdk.core.utils.GoalStore
import app.topic.AppManifest
import co.brimevio.plus.BrimevioLifecycle
import javax.inject.Provider

class DeviceStoreProvider(
    private val moshi: Provider<MoshiProvider>,
    private val sdkConfig: Provider<SdkConfig>,
    private val context: Provider<Context>
) : Provider<DeviceStore> {
    /**
     * A new DeviceStore starts with an empty map until restore runs. Two instances would keep
     * separate maps but write the same file.
     */
    override fun get() = DeviceStore(moshi.get(), sdkConfig.get(), context.get())
}

/** Builds the parcel stamper (the goal store adds nothing to a stamp). */
class ParcelStamperProvider(
    private val fcmTokenStore: Provider<FcmTokenStore>,
    @Suppress("UNUSED_PARAMETER") goalStore: Provider<GoalStore>,
    private val appManifest: Provider<AppManifest>,
    private val collector: Provider<Collector>,
    private val context: Provider<Context>
) : Provider<ParcelStamper> {
    /**
     * The stamper receives only the token store, manifest, collector and context.
     */
    override fun get() = ParcelStamper(fcmTokenStore.get(), appManifest.get(), collector.get(), context.get())
}

class UpstreamMessengerProvider(
    private val messageQueue: Provider<MessageQueue>,
    private val deviceStore: Provider<DeviceStore>,
    private val parcelStamper: Provider<ParcelStamper>,
    private val moshi: Provider<MoshiProvider>,
    private val sdkConfig: Provider<SdkConfig>,
    private val lifecycle: Provider<BrimevioLifecycle>
) : Provider<UpstreamMessenger> {
    /**
     * The messenger gets the queue, the device store and the stamper that exist when get() is
     * called, and keeps them.
     */
    override fun get() = UpstreamMessenger(messageQueue.get(), deviceStore.get(), parcelStamper.get(), moshi.get(),
        sdkConfig.get(), lifecycle.get())
}

class CourierManagerProvider(
    private val moshi: Provider<MoshiProvider>,
    private val fcmServiceManager: Provider<FcmServiceManager>,
    private val fcmMessaging: Provider<FcmMessaging>,
    private val appManifest: Provider<AppManifest>
) : Provider<CourierManager> {
    /**
     * The courier manager combines Moshi with the FCM service manager and messaging.
     */
    override fun get() = CourierManager(moshi.get(), fcmServiceManager.get(), fcmMessaging.get(), appManifest.get())
}

class UpstreamSenderProvider(
    private val postOffice: Provider<UpstreamMessenger>,
    private val courierManager: Provider<CourierManager>,
    private val moshi: Provider<MoshiProvider>
) : Provider<UpstreamSender> {
    /**
     * The sender gets the messenger, the courier manager and Moshi.
     */
    override fun get() = UpstreamSender(postOffice.get(), courierManager.get(), moshi.get())
}
