/*
 * A single-method interface, so a lambda can act as a log handler.
 */
package app.logging

/** Receives each entry a [Logger] publishes. */
fun interface LogHandler {
    fun handle(entry: Logger.LogEntry)
}
