/*
 * Writes log entries to logcat. Each entry is flattened into one line of text and sent through the
 * Log call that matches its level. [install] wires one such handler into the global Logger.
 */
package app.logging

import android.util.Log

/**
 * Prints entries to Android's log under [tag], as "message [tags] {data}", at the entry's display
 * level (or its level).
 */
class LogcatHandler(private val tag: String = "Brimevio") : LogHandler {
    override fun handle(entry: Logger.LogEntry) {
        val text = buildString {
            append(entry.message.orEmpty())
            // Tags are comma-joined in brackets, e.g. tags a and b add " [a, b]".
            if (entry.tags.isNotEmpty()) append(entry.tags.joinToString(", ", " [", "]"))
            // logData is written in its string form, after a single space.
            if (entry.logData.isNotEmpty()) append(" ").append(entry.logData)
        }
        val e = entry.throwable
        // A displayLevel, when set, takes precedence over level in choosing the logcat priority.
        when (entry.displayLevel ?: entry.level) {
            LogLevel.TRACE -> Log.v(tag, text, e)
            LogLevel.DEBUG -> Log.d(tag, text, e)
            LogLevel.INFO -> Log.i(tag, text, e)
            LogLevel.WARN -> Log.w(tag, text, e)
            LogLevel.ERROR -> Log.e(tag, text, e)
            LogLevel.WTF -> Log.wtf(tag, text, e)
        }
    }

    companion object {
        /** Sends the global Logger's entries to logcat, from [level] up (the manifest's brimevio_log_level). */
        fun install(level: LogLevel?) {
            // A null level leaves the current filter as it is.
            level?.let { Logger.levelFilter = it }
            // install adds at most one LogcatHandler, so calling it again changes the level
            // without doubling the output.
            if (Logger.handlers.none { it is LogcatHandler }) Logger.addHandler(LogcatHandler())
        }
    }
}
