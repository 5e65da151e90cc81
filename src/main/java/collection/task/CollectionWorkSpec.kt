/*
 * Describes one collectable's periodic background work. The interval, flex window and retry limit
 * come straight from the collector settings, and collectables that need the network run only when
 * connected. Each collectable gets its own tag. The KEEP policy tells WorkManager to leave
 * already-queued periodic work of the same unique name in place rather than replace it.
 */
package collection.task

import androidx.work.NetworkType
import app.sdk.core.collection.Collectable
import app.work.task.ScheduledTask
import app.work.task.WorkerTask
import c.a.a.util.Duration
import co.brimevio.plus.datalytics.CollectorSettings
import co.brimevio.plus.datalytics.tasks.DatalyticsCollectionTask
import androidx.work.ExistingPeriodicWorkPolicy
import kotlin.reflect.KClass

class CollectionWorkSpec(
    val collectable: Collectable,
    val settings: CollectorSettings
) : ScheduledTask() {
    override val maxAttempts: Int
        get() = settings.maxAttempts
    override val taskType: NetworkType
        get() = if (collectable.requiresNetwork) NetworkType.CONNECTED else NetworkType.NOT_REQUIRED
    override val taskClass: KClass<out WorkerTask>
        get() = DatalyticsCollectionTask::class
    override val tag: String
        get() = "brimevio_collection_${collectable.id}"
    override val policy: ExistingPeriodicWorkPolicy
        get() = ExistingPeriodicWorkPolicy.KEEP
    override val flexTime: Duration
        get() = settings.flexTime
    override val repeatInterval: Duration
        get() = settings.repeatInterval
}
