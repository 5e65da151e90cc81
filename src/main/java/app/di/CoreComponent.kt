/*
 * Declares the accessors of the core object graph. The getters hand out SDK services, and the two
 * inject methods fill fields of tasks that are created outside the graph. Because it extends
 * MessageSink, any implementation must also provide that. In CoreComponentImpl most getters return
 * one cached instance, while getAnalyticsTracker, getSessionTracker, getRegistrationManager,
 * getDeviceInfo and getAndroidInfo build a new object on each call.
 */
package app.di

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import app.topic.AppManifest
import app.sdk.core.Collector
import app.sdk.core.RegistrationManager
import app.sdk.core.SessionTracker
import app.topic.TopicManager
import app.sdk.core.UserTracker
import app.config.MessageSink
import app.config.MoshiProvider
import app.sdk.core.base.SdkConfig
import app.sdk.core.base.task.MessageQueue
import app.messaging.upstream.CourierManager
import app.sdk.core.messaging.DeviceStore
import app.messaging.upstream.UpstreamMessenger
import app.sdk.core.messaging.fcm.FcmServiceManager
import app.messaging.fcm.FcmContext
import app.sdk.core.messaging.fcm.FcmTokenStore
import app.sdk.core.tracking.AnalyticsTracker
import c.a.a.util.AppInfoProvider
import app.sdk.core.utils.DeviceInfo
import app.sdk.core.utils.GoalStore
import c.a.a.util.LocationTracker
import c.a.a.util.PreferenceStore
import c.a.a.util.ScreenSize
import co.brimevio.plus.BrimevioLifecycle
import co.brimevio.plus.tasks.RegistrationTask
import co.brimevio.plus.tasks.UpstreamSenderTask
import co.brimevio.plus.utils.HttpUtils

/**
 * Entry point to the core object graph.
 */
interface CoreComponent : MessageSink {
    fun getFcmServiceManager(): FcmServiceManager
    fun getLocationTracker(): LocationTracker
    fun getCourierManager(): CourierManager
    fun getMoshiProvider(): MoshiProvider
    fun getLifecycle(): BrimevioLifecycle
    fun getAnalyticsTracker(): AnalyticsTracker
    fun getMessageQueue(): MessageQueue
    /**
     * Returns nothing; it sets the task's fcmTokenStore and registrationManager fields from the
     * graph.
     */
    fun injectRegistrationTask(registrationTask: RegistrationTask)
    fun getSharedStorage(): PreferenceStore
    fun getUserTracker(): UserTracker
    fun getCollector(): Collector
    fun getSdkConfig(): SdkConfig
    /**
     * Sets the task's postOffice and upstreamSender fields from the graph.
     */
    fun injectUpstreamSenderTask(upstreamSenderTask: UpstreamSenderTask)
    fun getSessionTracker(): SessionTracker
    fun getContext(): Context
    fun getDeviceInfo(): DeviceInfo
    fun getGoalStore(): GoalStore
    fun getFcmTokenStore(): FcmTokenStore
    /**
     * CoreComponentImpl returns a new AppInfoProvider, wrapping the shared Context, on every call.
     */
    fun getAndroidInfo(): AppInfoProvider
    fun getTopicManager(): TopicManager
    fun getAppManifest(): AppManifest
    /**
     * Nullable because the implementation yields null when the system service lookup does not give
     * a TelephonyManager.
     */
    fun getTelephonyManager(): TelephonyManager?
    fun getPostOffice(): UpstreamMessenger
    fun getRegistrationManager(): RegistrationManager
    fun getDeviceStore(): DeviceStore
    fun getSharedPreferences(): SharedPreferences
    fun getScreenSize(): ScreenSize
    fun getHttpUtils(): HttpUtils
    fun getFcmContext(): FcmContext
}
