/*
 * Builds the SDK's core object graph by hand from one ContextModule. Each dependency is a Provider
 * field, and each provider's constructor receives the providers it needs, so objects are only
 * created when a getter first calls get(). Fields wrapped in DoubleCheck.provider keep their first
 * instance for the life of the component. Getters that call constructors directly return a fresh
 * object each time, built around those shared instances. The inject methods fill fields of tasks
 * created elsewhere.
 */
package app.di

import android.content.Context
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import app.topic.AppManifest
import app.sdk.core.AppManifestProvider
import app.sdk.core.Collector
import app.sdk.core.CollectorProvider
import app.sdk.core.LifecycleProvider
import app.sdk.core.RegistrationManager
import app.topic.TopicManagerHolder
import app.topic.PostOfficeHolder
import app.sdk.core.SessionTracker
import app.topic.TopicManager
import app.sdk.core.TopicManagerProvider
import app.sdk.core.UserTracker
import app.sdk.core.UserTrackerProvider
import app.config.MoshiProvider
import app.sdk.core.base.SdkConfig
import app.sdk.core.base.SdkConfigProvider
import app.sdk.core.base.task.MessageQueue
import app.sdk.core.base.task.MessageQueueProvider
import app.messaging.upstream.CourierManager
import app.sdk.core.messaging.CourierManagerProvider
import app.sdk.core.messaging.DeviceStore
import app.sdk.core.messaging.DeviceStoreProvider
import app.sdk.core.messaging.ParcelStamperProvider
import app.messaging.upstream.UpstreamMessenger
import app.sdk.core.messaging.UpstreamMessengerProvider
import app.sdk.core.messaging.UpstreamSenderProvider
import app.sdk.core.messaging.fcm.FcmInboundCourierImpl
import app.sdk.core.messaging.fcm.FcmMessagingProvider
import app.sdk.core.messaging.fcm.FcmServiceManagerProvider
import app.messaging.fcm.FcmContext
import app.sdk.core.messaging.fcm.FcmContextProvider
import app.sdk.core.messaging.fcm.FcmTokenStore
import app.sdk.core.messaging.fcm.FcmTokenStoreProvider
import app.sdk.core.messaging.fcm.FcmTopicSubscriberImpl
import app.sdk.core.tracking.AnalyticsTracker
import c.a.a.util.AppInfoProvider
import app.sdk.core.utils.AppInfoProviderImpl
import app.sdk.core.utils.DeviceInfo
import app.sdk.core.utils.GoalStore
import app.sdk.core.utils.GoalStoreProvider
import app.sdk.core.utils.HttpUtilsFactory
import c.a.a.util.LocationTracker
import app.sdk.core.utils.LocationTrackerProvider
import c.a.a.util.PreferenceStore
import app.sdk.core.utils.PreferenceStoreProvider
import c.a.a.util.ScreenSize
import app.sdk.core.utils.ScreenSizeProvider
import co.brimevio.plus.BrimevioLifecycle
import co.brimevio.plus.tasks.RegistrationTask
import co.brimevio.plus.tasks.UpstreamSenderTask
import dagger.internal.DoubleCheck

/**
 * The provider class on the right of each field decides what it supplies, not the field name; for
 * example, jobSchedulerProvider yields the AppManifest. Properties initialize top to bottom, so
 * each provider must stay below every provider it is built from, or it would be handed a null
 * reference.
 */
internal class CoreComponentImpl constructor(module: ContextModule) : CoreComponent {
    // Providers; the ones wrapped in DoubleCheck hand out a single shared instance
    private val contextProvider = DoubleCheck.provider(ContextProvider(module))
    /**
     * Supplies the MoshiProvider returned by getMoshiProvider.
     */
    private val configProvider = DoubleCheck.provider(ConfigProvider(module))
    /**
     * Supplies the SdkConfig returned by getSdkConfig.
     */
    private val timeProvider =
            DoubleCheck.provider(SdkConfigProvider(contextProvider, configProvider))
    /**
     * The PreferenceStore behind getSharedStorage. The message queue, FCM token store, collector,
     * topic manager, user tracker and every RegistrationManager all share this one instance.
     */
    private val sharedStorageProvider =
            DoubleCheck.provider(PreferenceStoreProvider(configProvider, contextProvider))
    private val messageQueueProvider =
            DoubleCheck.provider(MessageQueueProvider(timeProvider, sharedStorageProvider))
    private val deviceStoreProvider =
            DoubleCheck.provider(DeviceStoreProvider(configProvider, timeProvider, contextProvider))
    /**
     * Not cached and used only to build the AppManifest provider below; getAndroidInfo constructs
     * its own AppInfoProvider rather than going through this field.
     */
    private val androidInfoProvider = AppInfoProviderImpl(contextProvider)
    /**
     * Supplies the AppManifest from getAppManifest. It is a dependency of the FCM service manager,
     * goal store, parcel stamper, courier manager, topic manager, location tracker and every
     * SessionTracker.
     */
    private val jobSchedulerProvider = DoubleCheck.provider(AppManifestProvider(androidInfoProvider))
    /**
     * Supplies the FcmServiceManager returned by getFcmServiceManager.
     */
    private val preferenceStoreProvider =
            DoubleCheck.provider(FcmServiceManagerProvider(contextProvider, jobSchedulerProvider))
    /**
     * The FcmTokenStore is built from the FCM service manager and shared storage. The parcel
     * stamper, FcmContextProvider, RegistrationManager and SessionTracker all read the same
     * instance.
     */
    private val fcmTokenStoreProvider =
            DoubleCheck.provider(FcmTokenStoreProvider(preferenceStoreProvider, sharedStorageProvider))
    private val goalStoreProvider =
            DoubleCheck.provider(GoalStoreProvider(contextProvider, jobSchedulerProvider))
    private val collectorProvider = DoubleCheck.provider(CollectorProvider(sharedStorageProvider))
    /**
     * Not wrapped in DoubleCheck, so any reuse of what it builds is up to ParcelStamperProvider.
     * Its only consumer here is UpstreamMessengerProvider, whose result is cached.
     */
    private val eventSenderProvider =
            ParcelStamperProvider(fcmTokenStoreProvider, goalStoreProvider, jobSchedulerProvider,
                    collectorProvider, contextProvider)
    private val lifecycleProvider = DoubleCheck.provider(LifecycleProvider(contextProvider))
    /**
     * The single UpstreamMessenger returned by getPostOffice, combining the queue, device store,
     * parcel stamper, config, SdkConfig and lifecycle. Most providers declared below depend on it,
     * so it must stay above them.
     */
    private val postOfficeProvider =
            DoubleCheck.provider(UpstreamMessengerProvider(messageQueueProvider, deviceStoreProvider, eventSenderProvider
                    , configProvider, timeProvider, lifecycleProvider))
    /**
     * FcmInboundCourierImpl holds the UpstreamMessenger provider and is passed to
     * FcmMessagingProvider without DoubleCheck.
     */
    private val messageSinkProvider = FcmInboundCourierImpl(postOfficeProvider)
    /**
     * Holds what FcmMessagingProvider builds, not a SessionTracker; getSessionTracker constructs
     * its own. CourierManagerProvider and FcmContextProvider both receive this cached result.
     */
    private val sessionTrackerProvider =
            DoubleCheck.provider(FcmMessagingProvider(postOfficeProvider, configProvider,
                    messageSinkProvider, preferenceStoreProvider))
    /**
     * Supplies the CourierManager from getCourierManager, which UpstreamSenderProvider also
     * receives.
     */
    private val permissionCheckerProvider =
            DoubleCheck.provider(CourierManagerProvider(configProvider,
                    preferenceStoreProvider, sessionTrackerProvider, jobSchedulerProvider))
    /**
     * Supplies the ScreenSize from getScreenSize; every RegistrationManager receives this same
     * instance.
     */
    private val connectionMonitorProvider =
            DoubleCheck.provider(ScreenSizeProvider(contextProvider))
    /**
     * Created once at construction, holding the FcmServiceManager provider, and handed only to
     * TopicManagerProvider.
     */
    private val fcmTopicSubscriberProvider =
            FcmTopicSubscriberImpl(preferenceStoreProvider)
    /**
     * Supplies the TopicManager returned by getTopicManager, which the session and registration objects
     * also use.
     */
    private val sessionHandlerProvider =
            DoubleCheck.provider(TopicManagerProvider(fcmTopicSubscriberProvider, postOfficeProvider,
                    jobSchedulerProvider, sharedStorageProvider))
    /**
     * See SharedPreferencesProvider; DoubleCheck keeps the first SharedPreferences it opens.
     */
    private val sharedPrefsProvider = DoubleCheck.provider(SharedPreferencesProvider(module, contextProvider))
    private val userTrackerProvider =
            DoubleCheck.provider(UserTrackerProvider(postOfficeProvider, sharedStorageProvider))
    private val upstreamSenderProvider =
            DoubleCheck.provider(UpstreamSenderProvider(postOfficeProvider, permissionCheckerProvider, configProvider))
    /**
     * Not cached, so each get asks LocationServices for a client. Here only the cached
     * LocationTracker below is built from it.
     */
    private val locationProvider = LocationClientProvider(module, contextProvider)
    /**
     * Supplies the LocationTracker from getLocationTracker.
     */
    private val networkInfoProvider =
            DoubleCheck.provider(LocationTrackerProvider(contextProvider, locationProvider, jobSchedulerProvider))
    /**
     * HttpUtilsFactory.INSTANCE is itself the provider; DoubleCheck keeps the first HttpUtils it
     * returns.
     */
    private val httpUtilsProvider = DoubleCheck.provider(HttpUtilsFactory.INSTANCE)
    /**
     * Supplies the FcmContext from getFcmContext, built from the token store and the
     * FcmMessagingProvider result.
     */
    private val fcmTokenHandlerProvider =
            DoubleCheck.provider(FcmContextProvider(fcmTokenStoreProvider, sessionTrackerProvider))

    /*
    Wrapper functions for Providers
     */
    override fun getFcmServiceManager() = preferenceStoreProvider.get()
    override fun getLocationTracker(): LocationTracker = networkInfoProvider.get()
    override fun getCourierManager(): CourierManager = permissionCheckerProvider.get()
    override fun getMoshiProvider(): MoshiProvider = configProvider.get()
    override fun getLifecycle(): BrimevioLifecycle = lifecycleProvider.get()
    /**
     * Every call builds a new AnalyticsTracker, PostOfficeHolder, TopicManagerHolder,
     * RegistrationManager and AppInfoProvider. The UpstreamMessenger, TopicManager and SdkConfig
     * inside them are shared.
     */
    override fun getAnalyticsTracker(): AnalyticsTracker {
        return AnalyticsTracker(postOfficeProvider.get(),
                PostOfficeHolder(postOfficeProvider.get()), getRegistrationManager(),
                TopicManagerHolder(sessionHandlerProvider.get()),
                timeProvider.get(), getAndroidInfo())
    }

    override fun getMessageQueue(): MessageQueue {
        return messageQueueProvider.get()
    }

    /**
     * The token store is the shared instance, but registrationManager receives a new
     * RegistrationManager each time a task is injected.
     */
    override fun injectRegistrationTask(registrationTask: RegistrationTask) {
        registrationTask.fcmTokenStore = fcmTokenStoreProvider.get()
        registrationTask.registrationManager = getRegistrationManager()
    }

    override fun getSharedStorage(): PreferenceStore {
        return sharedStorageProvider.get()
    }

    override fun getUserTracker(): UserTracker {
        return userTrackerProvider.get()
    }

    override fun getCollector(): Collector {
        return collectorProvider.get()
    }

    override fun getSdkConfig(): SdkConfig {
        return timeProvider.get()
    }

    /**
     * Both values come from cached providers, so every injected task shares the same
     * UpstreamMessenger and upstream sender.
     */
    override fun injectUpstreamSenderTask(upstreamSenderTask: UpstreamSenderTask) {
        upstreamSenderTask.postOffice = postOfficeProvider.get()
        upstreamSenderTask.upstreamSender = upstreamSenderProvider.get()
    }

    /**
     * Each call builds a new SessionTracker, along with a new RegistrationManager and
     * AppInfoProvider; all the other arguments are cached instances shared with the rest of the
     * graph.
     */
    override fun getSessionTracker(): SessionTracker {
        return SessionTracker(getRegistrationManager(),
                                jobSchedulerProvider.get(),
                                postOfficeProvider.get(),
                                messageQueueProvider.get(),
                                timeProvider.get(),
                                deviceStoreProvider.get(),
                                contextProvider.get(),
                                configProvider.get(),
                                sessionHandlerProvider.get(),
                                getAndroidInfo(),
                                goalStoreProvider.get(),
                                preferenceStoreProvider.get(),
                                lifecycleProvider.get(),
                                fcmTokenStoreProvider.get(),
                                userTrackerProvider.get(),
                                networkInfoProvider.get())
    }

    override fun getContext(): Context {
        return contextProvider.get()
    }

    /**
     * Returns a new DeviceInfo per call; the TelephonyManager it receives may be null.
     */
    override fun getDeviceInfo(): DeviceInfo {
        return DeviceInfo(contextProvider.get(), getTelephonyManager())
    }

    override fun getGoalStore(): GoalStore {
        return goalStoreProvider.get()
    }

    override fun getFcmTokenStore(): FcmTokenStore {
        return fcmTokenStoreProvider.get()
    }

    override fun getAndroidInfo(): AppInfoProvider {
        return AppInfoProvider(contextProvider.get())
    }

    override fun getTopicManager(): TopicManager {
        return sessionHandlerProvider.get()
    }

    override fun getAppManifest(): AppManifest {
        return jobSchedulerProvider.get()
    }
    /**
     * The lookup goes through the application context, and the safe cast turns a missing or
     * differently typed service into null instead of throwing.
     */
    override fun getTelephonyManager(): TelephonyManager? {
        val appContext = contextProvider.get().applicationContext
        return appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    }

    override fun getPostOffice(): UpstreamMessenger {
        return postOfficeProvider.get()
    }

    /**
     * Builds a new RegistrationManager on every call from cached providers plus a fresh
     * AppInfoProvider. getAnalyticsTracker, getSessionTracker and injectRegistrationTask each get
     * their own instance through here.
     */
    override fun getRegistrationManager(): RegistrationManager {
        return RegistrationManager(contextProvider.get(), postOfficeProvider.get(),
                fcmTokenStoreProvider.get(), connectionMonitorProvider.get(),
                goalStoreProvider.get(), lifecycleProvider.get(),
                sessionHandlerProvider.get(), messageQueueProvider.get(),
                getAndroidInfo(),
                sharedStorageProvider.get())
    }

    override fun getDeviceStore(): DeviceStore {
        return deviceStoreProvider.get()
    }

    override fun getSharedPreferences(): SharedPreferences {
        return sharedPrefsProvider.get()
    }

    override fun getScreenSize(): ScreenSize {
        return connectionMonitorProvider.get()
    }

    override fun getHttpUtils() = httpUtilsProvider.get()

    override fun getFcmContext(): FcmContext {
        return fcmTokenHandlerProvider.get()
    }
}
