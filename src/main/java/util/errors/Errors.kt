/*
 * Only Exception subclasses are caught and logged under a fixed tag; Errors such as
 * OutOfMemoryError still propagate.
 */
package util.errors

import app.logging.Logger

/** Runs [block]; an exception it throws is logged instead of propagated. */
fun anyExceptions(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        Logger.errorThrowableOnly("Brimevio", e)
    }
}
