/*
 * Runs SDK tasks as WorkManager work. The task description stored in the input data names a class,
 * which is created reflectively and run through one Rx chain that turns its outcome or error into
 * a work result. The chain is blocked on because doWork runs on a background thread and must
 * return its result synchronously.
 */
package co.brimevio.plus.internal.task

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.work.task.ErrorLogger
import app.work.task.FailureMapper
import app.work.task.ResultLogger
import app.work.task.ResultPassThrough
import app.work.task.RetryLimitMapper
import app.work.task.RetryMapper
import app.work.task.StoredTaskAdapter
import app.work.task.TaskCallable
import app.work.task.WorkerTask
import io.reactivex.Single

/**
 * The worker behind every SDK task: creates the task named in the input data and runs it. An
 * error retries a one-time task and fails a periodic one; retries stop at the task's maximum
 * attempts.
 */
class BrimevioTaskPerformer(
        context: Context,
        val workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    override fun doWork(): Result {
        // Work that carries no stored task class fails at once and is not retried.
        val info = StoredTaskInfo.fromData(inputData) ?: return Result.failure()
        val spec = StoredTaskAdapter(info)
        // The task class needs a no-argument constructor, and a reflection error is thrown out of
        // doWork.
        val task = spec.taskClass.java.getDeclaredConstructor().newInstance()
        val taskId = spec.tag ?: spec.taskClass.java.simpleName
        // Periodic work is recognised only by this tag, so it decides whether an error maps to
        // failure or to retry.
        val periodic = tags.contains(PERIODIC_TAG)
        return Single.fromCallable(TaskCallable(this, taskId, task, inputData))
                .flatMap(ResultPassThrough)
                .doOnError(ErrorLogger(taskId))
                .onErrorReturn(if (periodic) FailureMapper else RetryMapper)
                .map(RetryLimitMapper(this, task))
                .doOnSuccess(ResultLogger(this, taskId))
                .blockingGet()
    }

    companion object {
        /** Tag TaskScheduler puts on periodic work. */
        const val PERIODIC_TAG = "brimevio_periodic"
    }
}
