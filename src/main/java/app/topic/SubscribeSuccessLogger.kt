/*
 * Info-logs the tags once a tag subscription has completed without error.
 */
package app.topic

import app.logging.Logger
import io.reactivex.functions.Action

internal class SubscribeSuccessLogger(private val tags: Map<String, String>) : Action {
    override fun run() {
        Logger.info("Tag", "Successfully subscribed to tags $tags")
    }
}
