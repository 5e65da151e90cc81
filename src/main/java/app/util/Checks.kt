/*
 * Guard helpers. checkNotNull returns the value so it can be used inline, and checkArgument throws
 * IllegalArgumentException when the condition is false.
 */
package app.util

/** Argument checks that throw with the given message. */
object Checks {
    fun <T> checkNotNull(value: T?, message: String): T = value ?: throw NullPointerException(message)

    fun checkArgument(condition: Boolean, message: String) {
        if (!condition) throw IllegalArgumentException(message)
    }
}
