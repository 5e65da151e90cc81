/*
 * Routes downstream messages to collection and geofence work. ScheduleMessageHandler either
 * requests an immediate collection of one collectable, or rewrites that collectable's stored send
 * priority and interval and adds it to the store's pending collections. It reaches the store only
 * through the enclosing handler's collectionController. The two geofence handlers get their own
 * listener and forward add-or-update and removal messages to it unchanged.
 */
package collection.scheduler

import app.sdk.core.collection.Collectable
import app.sdk.core.collection.CollectionLimits
import app.datalytics.moshi.GeofenceStore
import app.geofence.GeofenceListener
import app.sdk.core.collection.scheduler.type.ScheduleType
import app.messaging.upstream.ParcelStatus
import app.messaging.upstream.UpstreamMessenger
import app.logging.Logger
import app.sdk.core.util.rx.subscribeAndLog
import co.brimevio.plus.datalytics.CollectorSettings
import co.brimevio.plus.datalytics.messages.downstream.GeofenceMessage
import co.brimevio.plus.datalytics.messages.downstream.RemoveGeofenceMessage
import co.brimevio.plus.datalytics.messages.downstream.ScheduleCollectionMessage
import common.util.ext.helpers.getCollectorSettings
import common.util.ext.helpers.milliseconds

/**
 * Handles schedule collection and geofence messages
 */
class CollectionHandler(
    val postOffice: UpstreamMessenger,
    val collectionController: GeofenceStore,
    val geofenceManager: GeofenceListener
) {
    /**
     * Collects [collectable] right away or updates its collection schedule, depending on the
     * collection mode of the message
     */
    class ScheduleMessageHandler(private val collectable: Collectable, private val handler: CollectionHandler)
        : Function1<ScheduleCollectionMessage, Unit> {
        override fun invoke(message: ScheduleCollectionMessage) {
            val collectionController = handler.collectionController

            when (message.collectionMode) {
                ScheduleType.IMMEDIATE -> {
                    // A missing sendImmediate flag means WHENEVER; only an explicit true gives
                    // IMMEDIATE.
                    val send = message.sendImmediate?.let { isImmediate ->
                        if (isImmediate) ParcelStatus.IMMEDIATE else ParcelStatus.WHENEVER
                    } ?: ParcelStatus.WHENEVER
                    // The collection runs asynchronously, and its outcome goes to a
                    // per-collectable callback rather than back to this method.
                    collectionController.collectionRequests
                        .collect(collectable, send)
                        .subscribeAndLog(GeofenceStore.CollectableCallback(collectable))
                }
                ScheduleType.SCHEDULE -> {
                    // The current settings supply a value for every field the message leaves out.
                    val currentSettings = collectionController.config.getCollectorSettings(collectable)

                    // Set Collection Time
                    var scheduleTime: Long? = message.schedule

                    // A missing schedule is logged and replaced by the current repeat interval, so
                    // in that case only the send priority can change.
                    if (scheduleTime == null) {
                        Logger.error("Datalytics", "Schedule collection message with collection mode 'schedule' is missing `schedule` field")
                        scheduleTime = currentSettings.repeatInterval.millis
                    } else if (scheduleTime < CollectionLimits.minRepeatInterval.millis) {
                        Logger.error("Datalytics", "Schedule collection message has a `schedule` time smaller than the minimum allowed repeat interval, the schedule will not be set", "Schedule Time" to scheduleTime)
                        return
                    }

                    val collectionTime = scheduleTime.milliseconds

                    // Set Flex Interval
                    val flexInterval = currentSettings.flexTime

                    // Set Send Priority
                    val sendPriority = if (message.sendImmediate != null) {
                        if (message.sendImmediate == true) ParcelStatus.IMMEDIATE else ParcelStatus.WHENEVER
                    } else {
                        currentSettings.sendPriority
                    }

                    // Flex time and max attempts carry over unchanged from the current settings.
                    val newSettings = CollectorSettings(
                        collectionTime, flexInterval, sendPriority,
                        currentSettings.maxAttempts
                    )

                    // Update timing settings
                    val config = collectionController.config
                    // Settings are kept under per-collectable keys; the priority is stored as an
                    // enum and the interval as its string form.
                    config.setEnum("collectable_send_priority_${collectable.id}",
                        ParcelStatus::class.java, newSettings.sendPriority)
                    config.setString("collectable_interval_${collectable.id}",
                        newSettings.repeatInterval.toString())

                    // The handler reschedules nothing itself; it only adds the collectable to the
                    // store's pending set.
                    collectionController.pendingCollections.add(collectable)
                }
            }

        }
    }

    class AddGeofenceReference(private val receiver: GeofenceListener) : Function1<GeofenceMessage, Unit> {
        override fun invoke(message: GeofenceMessage) {
            receiver.addOrUpdateGeofence(message)
        }
    }

    class RemoveGeofenceReference(private val receiver: GeofenceListener) : Function1<RemoveGeofenceMessage, Unit> {
        override fun invoke(message: RemoveGeofenceMessage) {
            // Only the geofence id from the message is passed on.
            receiver.removeGeofenceById(message.geofenceId)
        }
    }
}
