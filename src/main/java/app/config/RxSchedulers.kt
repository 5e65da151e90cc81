package app.config

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The SDK's schedulers. Background ones are [NamedScheduler]s, so an error escaping a task is
 * logged with the scheduler's name.
 */
object RxSchedulers {
    val ioScheduler: Scheduler by lazy { NamedScheduler("io", Schedulers.io()) }
    val mainScheduler: Scheduler get() = AndroidSchedulers.mainThread()
    private val cpu: Scheduler by lazy { NamedScheduler("cpu", Schedulers.computation()) }

    fun cpuThread(): Scheduler = cpu
}
