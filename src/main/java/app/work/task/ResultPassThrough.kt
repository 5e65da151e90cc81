/*
 * Identity transformer that returns the given result Single unchanged, for places that require a
 * transformer.
 */
package app.work.task

import androidx.work.ListenableWorker
import io.reactivex.Single

object ResultPassThrough : io.reactivex.functions.Function<Single<ListenableWorker.Result>, Single<ListenableWorker.Result>> {
    override fun apply(t: Single<ListenableWorker.Result>) = t
}
