package c.a.a.util

import co.brimevio.plus.utils.BrimevioUnhandledException
import app.topic.PushManager
import app.logging.Logger

/**
 * Uncaught exception handler that logs exceptions whose stack trace (or that of one of their
 * causes) contains SDK classes, instead of passing them on. All other exceptions are passed to
 * the default handler.
 */
internal class SdkExceptionHandler(private val defaultHandler: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        // Walks the exception and its whole cause chain. A frame counts when its class name
        // contains "co.brimevio.plus" or PushManager's package.
        val isSdkException = generateSequence(exception) { it.cause }
                .any { throwable ->
                    throwable.stackTrace.any { it.className.contains("co.brimevio.plus", false) }
                            || PushManager::class.java.canonicalName?.substringBeforeLast('.')?.let { packageName ->
                        throwable.stackTrace.any { it.className.contains(packageName, false) }
                    } ?: false
                }
        if (isSdkException) {
            // Matching exceptions are only logged and never reach the default handler.
            Logger.wtfThrowableOnly("Unhandled exception occurred in Brimevio SDK", BrimevioUnhandledException(exception), "Thread" to thread.name)
        } else {
            // Without a previous handler, print it as the JVM's own default would.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, exception)
            } else {
                System.err.print("Exception in thread \"${thread.name}\" ")
                exception.printStackTrace()
            }
        }
    }
}
