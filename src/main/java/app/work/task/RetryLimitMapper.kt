/*
 * Rx function that caps retries: a Retry result passes through until the attempt limit stored in
 * the input data is reached, then the task is notified and Failure is returned. Other results, and
 * any result when no limit is stored, are returned as they are.
 */
package app.work.task

import androidx.work.ListenableWorker
import co.brimevio.plus.internal.task.BrimevioTaskPerformer
import co.brimevio.plus.internal.task.StoredTaskInfo

class RetryLimitMapper(
        val taskPerformer: BrimevioTaskPerformer,
        val task: WorkerTask) : io.reactivex.functions.Function<ListenableWorker.Result, ListenableWorker.Result> {

    override fun apply(result: ListenableWorker.Result): ListenableWorker.Result {
        var newResult = result
        // Turn a retry into a failure once the configured maximum attempts count is reached
        if (newResult == ListenableWorker.Result.Retry() &&
                taskPerformer.workerParameters.inputData.getInt(StoredTaskInfo.MAX_ATTEMPTS, -1) != -1 &&
                taskPerformer.workerParameters.runAttemptCount + 1 >= taskPerformer.workerParameters.inputData.getInt(StoredTaskInfo.MAX_ATTEMPTS, -1)) {
            // With a stored limit of 3, a run whose runAttemptCount is 2 gives 2 + 1 >= 3, so the
            // task is notified and Failure replaces Retry.
            task.onMaximumRetriesReached(taskPerformer.workerParameters.inputData)
            newResult = ListenableWorker.Result.Failure()
        }

        return newResult
    }
}
