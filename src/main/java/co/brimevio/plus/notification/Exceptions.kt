/*
 * Exceptions for building notifications and handling their interactions.
 */
package co.brimevio.plus.notification

/** Building a notification failed; [errors] holds every failed step's error (the first is the cause). */
class NotificationBuildException(message: String, val errors: List<Throwable>) :
    Exception(message, errors.firstOrNull()) {
    init {
        // With errors [a, b, c], a is the cause and b and c are added as suppressed. An empty list
        // gives no cause and suppresses nothing.
        errors.drop(1).forEach { addSuppressed(it) }
    }
}

/** A build step did not finish within its time limit. */
class NotificationStepTimeoutException(message: String) : Exception(message)

/** A click or dismissal could not be handled (missing data or stats). */
class NotificationInteractionException(message: String, cause: Throwable? = null) : Exception(message, cause)
