package app.datalytics.moshi

import android.content.Intent
import app.config.ComponentLocator
import app.datalytics.CollectionRequests
import app.di.CoreComponent
import app.geofence.GeofenceListener
import app.logging.Logger
import app.sdk.core.collection.Collectable
import app.work.TaskScheduler
import c.a.a.f0.sentry.SentryConfigApplier
import c.a.a.f0.sentry.SentryConfigHandler
import co.brimevio.plus.datalytics.messages.downstream.GeofenceMessage
import co.brimevio.plus.datalytics.messages.downstream.RemoveGeofenceMessage
import co.brimevio.plus.datalytics.messages.downstream.ScheduleCollectionMessage
import co.brimevio.plus.datalytics.services.ScreenStateService
import co.brimevio.plus.sentry.messages.downstream.SentryConfigMessage
import collection.scheduler.CollectionHandler

/**
 * The datalytics part of the SDK: geofences, scheduled collections, the sentry config message and
 * the screen state service.
 */
class GeofenceComponent(val core: CoreComponent) {
    private val context = core.getContext()
    val taskScheduler = TaskScheduler(context)
    val store = GeofenceStore(core.getSdkConfig(),
            CollectionRequests(context, core.getTelephonyManager(), core.getPostOffice()), taskScheduler)
    private val geofenceListener by lazy {
        GeofenceListener(context, core.getSharedStorage(),
                GeofenceListener.InnerMessageHandler { message, messageId ->
                    core.getPostOffice().downstream.handle(message, messageId)
                })
    }
    val collectionHandler by lazy { CollectionHandler(core.getPostOffice(), store, geofenceListener) }

    fun getListener() = geofenceListener

    /** Registers the downstream handlers, schedules the collections and starts the screen state service. */
    fun start() {
        val postOffice = core.getPostOffice()
        postOffice.registerHandler(GeofenceMessage.GeofenceMessageRegistration(), CollectionHandler.AddGeofenceReference(geofenceListener))
        postOffice.registerHandler(RemoveGeofenceMessage.Type(), CollectionHandler.RemoveGeofenceReference(geofenceListener))
        Collectable.values().forEach {
            postOffice.registerHandler(ScheduleCollectionMessage.Type(it.scheduleMessageType),
                    CollectionHandler.ScheduleMessageHandler(it, collectionHandler))
        }
        postOffice.registerHandler(SentryConfigMessage.Type(),
                SentryConfigApplier(SentryConfigHandler(postOffice, core.getSdkConfig())))
        store.scheduleCollections()
        try {
            context.startService(Intent(context, ScreenStateService::class.java))
        } catch (e: IllegalStateException) {
            // Android refuses to start services while the app is in the background.
            Logger.warnWithThrowableAndTags("Datalytics", "Screen", "Screen state service not started", e)
        }
    }

    companion object {
        /** Creates the component, registers it in ComponentLocator and starts it. */
        fun initialize(core: CoreComponent) = GeofenceComponent(core).also {
            ComponentLocator.register(GeofenceComponent::class.java, it)
            it.start()
        }
    }
}
