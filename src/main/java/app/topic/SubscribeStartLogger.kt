/*
 * Debug-logs the tags when a tag subscription starts, ignoring the received value.
 */
package app.topic

import app.logging.Logger
import io.reactivex.functions.Consumer

internal class SubscribeStartLogger<T>(private val tags: Map<String, String>) : Consumer<T> {
    override fun accept(t: T) {
        Logger.debug("Tag", "Subscribing to tags $tags")
    }
}
