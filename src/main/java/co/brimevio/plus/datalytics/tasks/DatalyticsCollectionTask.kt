/*
 * Runs one scheduled data collection. It finds the component's store, resolves the collectable
 * from the id in the input data, and asks the store's collection requests to collect it with the
 * send priority from the collector settings. Success is reported once that Completable completes.
 */
package co.brimevio.plus.datalytics.tasks

import androidx.work.Data
import androidx.work.ListenableWorker
import app.config.ComponentLocator
import app.datalytics.moshi.GeofenceComponent
import app.datalytics.moshi.GeofenceStore
import app.sdk.core.collection.Collectable
import app.work.task.WorkerTask
import co.brimevio.plus.internal.ComponentNotAvailableException
import common.util.ext.helpers.getCollectorSettings
import io.reactivex.Single

/** Scheduled collection of the collectable named in the input data, sent with its stored priority. */
class DatalyticsCollectionTask : WorkerTask() {
    override fun perform(inputData: Data): Single<ListenableWorker.Result> {
        // A missing component throws here, outside the returned Single, instead of producing a
        // failure result.
        val store = ComponentLocator.getComponent(GeofenceComponent::class.java)?.store
                ?: throw ComponentNotAvailableException("datalytics")
        val id = inputData.getString(GeofenceStore.COLLECTABLE_KEY)
        // An absent or unknown id matches no collectable and fails the work without collecting
        // anything.
        val collectable = Collectable.values().firstOrNull { it.id == id }
                ?: return Single.just(ListenableWorker.Result.failure())
        return store.collectionRequests
                .collect(collectable, store.config.getCollectorSettings(collectable).sendPriority)
                .toSingleDefault(ListenableWorker.Result.success())
    }
}
