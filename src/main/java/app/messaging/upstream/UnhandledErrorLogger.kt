/*
 * Logs a throwable under the Messaging tag, wrapped in a MessageHandlingException that names it an
 * unhandled message error.
 */
package app.messaging.upstream

import app.logging.Logger
import co.brimevio.plus.messaging.MessageHandlingException

object UnhandledErrorLogger : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        Logger.errorThrowableOnly("Messaging", MessageHandlingException("Unhandled error occurred while handling message", throwable))
    }
}
