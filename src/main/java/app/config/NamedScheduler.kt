package app.config

import io.reactivex.Scheduler
import io.reactivex.Scheduler.Worker

/**
 * A scheduler that uses [NamedWorker] for all its workers.
 */
class NamedScheduler(val name: String, private val scheduler: Scheduler) : Scheduler() {
    /**
     * Each call wraps a new delegate worker, so every task's errors carry this name.
     */
    override fun createWorker(): Worker = NamedWorker(name, scheduler.createWorker())
}
