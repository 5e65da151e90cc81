package app.topic

import app.logging.AnalyticsLogger
import io.reactivex.functions.Consumer

internal class SubscribeStartLogger<T>(private val tags: Map<String, String>) : Consumer<T> {
    /**
     * The received value is ignored; only the tag map is logged.
     */
    override fun accept(t: T) {
        AnalyticsLogger.Logger.debug("Tag", "Subscribing to tags $tags")
    }
}
