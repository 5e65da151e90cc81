package app.messaging.upstream

import app.logging.AnalyticsLogger
import co.brimevio.plus.messaging.MessageHandlingException

object UnhandledErrorLogger : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        // Wraps the error so the original throwable stays attached as its cause.
        AnalyticsLogger.i("Messaging", MessageHandlingException("Unhandled error occurred while handling message", throwable))
    }
}
