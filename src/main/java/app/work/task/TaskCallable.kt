/*
 * Callable that logs a task's start with its work id and attempt number, then returns the result
 * Single that the task builds from the given input.
 */
package app.work.task

import app.logging.Logger
import co.brimevio.plus.internal.task.BrimevioTaskPerformer
import androidx.work.Data
import androidx.work.ListenableWorker
import io.reactivex.Single
import java.util.concurrent.Callable

class TaskCallable(
        val taskPerformer: BrimevioTaskPerformer,
        val taskId: String,
        val task: WorkerTask,
        val input: Data) : Callable<Single<ListenableWorker.Result>> {

    /**
     * Adding 1 to runAttemptCount makes a run whose count is 0 appear in the log as attempt 1.
     */
    override fun call(): Single<ListenableWorker.Result> {
        // Log task start to mark that the task has started running
        Logger.trace("Task", "Task $taskId started",
                "Work Id" to taskPerformer.workerParameters.id.toString(),
                "Attempt" to taskPerformer.workerParameters.runAttemptCount + 1
        )

        // Perform the task
        return task.perform(input)
    }
}
