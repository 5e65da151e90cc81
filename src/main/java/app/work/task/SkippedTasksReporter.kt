/*
 * Formats an aggregated log entry by counting its merged entries and listing each one's Task name
 * value.
 */
package app.work.task

import app.logging.Logger

object SkippedTasksReporter : (Logger.AggregatedEntry) -> Unit {
    override fun invoke(entry: Logger.AggregatedEntry) {
        entry.setMessage("Skipping ${entry.entries.size} periodic tasks")
        entry.putData("tasks", entry.entries.map { it.data["Task name"] })
    }
}
