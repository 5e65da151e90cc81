package app.datalytics.moshi

import androidx.work.Data
import app.config.RxSchedulers
import app.datalytics.CollectionRequests
import app.logging.Logger
import app.sdk.core.base.SdkConfig
import app.sdk.core.collection.Collectable
import app.work.TaskScheduler
import collection.task.CollectionWorkSpec
import common.util.ext.helpers.getCollectorSettings

/**
 * Runs collections and keeps their schedules: settings live in [config], the periodic work in
 * WorkManager (one CollectionWorkSpec per collectable).
 */
class GeofenceStore(
        val config: SdkConfig,
        val collectionRequests: CollectionRequests,
        private val taskScheduler: TaskScheduler
) {
    /** Collectables whose schedule changed; their work is replaced on the io scheduler. */
    val pendingCollections = PendingCollections()

    inner class PendingCollections {
        private val pending = mutableSetOf<Collectable>()

        fun add(collectable: Collectable): Boolean {
            val added = synchronized(pending) { pending.add(collectable) }
            if (added) RxSchedulers.ioScheduler.scheduleDirect(::flush)
            return added
        }

        fun flush() {
            val changed = synchronized(pending) { pending.toList().also { pending.clear() } }
            changed.forEach {
                taskScheduler.cancelTask(workSpec(it))
                schedule(it)
            }
        }
    }

    /** Schedules every collectable; work already scheduled is kept. */
    fun scheduleCollections() = Collectable.values().forEach(::schedule)

    private fun workSpec(collectable: Collectable) =
            CollectionWorkSpec(collectable, config.getCollectorSettings(collectable))

    private fun schedule(collectable: Collectable) = taskScheduler.schedulePeriodic(workSpec(collectable),
            Data.Builder().putString(COLLECTABLE_KEY, collectable.id).build())

    class CollectableCallback(private val collectable: Collectable) : () -> Unit {
        override fun invoke() = Logger.infoWithTags("Datalytics", "Collection",
                "Collection done", "Collectable" to collectable.id)
    }

    companion object {
        const val COLLECTABLE_KEY = "collectable"
    }
}
