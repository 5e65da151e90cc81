package app.di

import android.content.Context
import app.config.ComponentLocator
import app.config.RxSchedulers
import app.logging.LogLevel
import app.logging.LogcatHandler
import app.logging.Logger
import app.datalytics.moshi.GeofenceComponent
import app.sdk.core.analytics.goal.GoalManager
import app.notification.NotificationComponent
import app.sdk.core.AnalyticsComponent
import app.topic.PushManager
import c.a.a.util.BaseInitProvider
import c.a.a.util.SdkExceptionHandler
import co.brimevio.plus.tasks.RegistrationTask

/**
 * Starts the SDK with the app: builds the component graph, reads the manifest settings, starts
 * the components, then registers the FCM token in the background. A failure is logged and leaves
 * the SDK uninitialised.
 */
class BrimevioInitProvider : BaseInitProvider() {
    override fun initialize(context: Context) {
        try {
            val core = CoreComponentImpl(ContextModule(context.applicationContext ?: context))
            val manifest = core.getAppManifest()
            LogcatHandler.install(manifest.logLevel ?: LogLevel.DEBUG.takeIf { manifest.debugMode })
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            if (previousHandler !is SdkExceptionHandler)
                Thread.setDefaultUncaughtExceptionHandler(SdkExceptionHandler(previousHandler))
            if (manifest.fcmEnabled) core.getFcmServiceManager().initializeFirebase()
            ComponentLocator.register(AnalyticsComponent::class.java, AnalyticsComponent(core.getPostOffice()))
            if (manifest.notificationsEnabled) startComponent("notification") { NotificationComponent.initialize(core) }
            startComponent("analytics") { GoalManager.initialize(core) }
            startComponent("datalytics") { GeofenceComponent.initialize(core) }
            PushManager.start(core)
            register(core)
        } catch (e: Exception) {
            Logger.errorWithThrowable("Initialization", "Brimevio initialization failed", e)
        }
    }

    /** Starts an optional component; its failure is logged and the rest of the SDK still starts. */
    private fun startComponent(name: String, start: () -> Any?) {
        try {
            start()
        } catch (e: Exception) {
            Logger.errorWithThrowable("Initialization", "Starting Brimevio $name component failed", e)
        }
    }

    private fun register(core: CoreComponent) {
        val task = RegistrationTask().also { core.injectRegistrationTask(it) }
        task.perform()
                .subscribeOn(RxSchedulers.ioScheduler)
                .subscribe({ Logger.info("Registration", "Brimevio registration completed") },
                        { Logger.errorWithThrowable("Registration", "Brimevio registration failed", it) })
        task.registrationManager.watchTokenChanges()
    }
}
