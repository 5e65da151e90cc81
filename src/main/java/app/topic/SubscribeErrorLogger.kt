/*
 * Logs a failed tag subscription along with its tags, casting each received value to Throwable.
 */
package app.topic

import app.logging.Logger
import io.reactivex.functions.Consumer

internal class SubscribeErrorLogger<T>(private val tags: Map<String, String>) : Consumer<T> {
    override fun accept(t: T) {
        Logger.errorWithThrowable("Tag", "Subscribing to tags failed", t as Throwable,
                "Tags" to tags)
    }
}
