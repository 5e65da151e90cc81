/*
 * Hands the block to the io scheduler and returns at once; the caller gets no handle to wait on or
 * cancel.
 */
package utils.async

import app.config.ActionRunnable
import app.config.RxSchedulers

/** Runs [task] on the io scheduler; an error it throws is logged with the scheduler's name. */
fun runTask(task: () -> Unit) {
    RxSchedulers.ioScheduler.scheduleDirect(ActionRunnable(task))
}
