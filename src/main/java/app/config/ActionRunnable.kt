/*
 * Adapts a Kotlin lambda to Runnable, so run() calls it and discards its result.
 */
package app.config

class ActionRunnable(private val action: () -> Any?) : Runnable {
    override fun run() {
        action()
    }
}
