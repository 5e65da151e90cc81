/*
 * When called, sends one subscription message through the manager's post office, with the given
 * tags as its topics.
 */
package app.topic

import co.brimevio.plus.messages.upstream.TagSubscriptionMessage
import java.util.concurrent.Callable

internal class TagSubscribeCallable(private val manager: TagSubscriptionManager,
                                    private val tags: Map<String, String>) : Callable<Unit> {
    override fun call() {
        manager.postOffice.sendMessage(TagSubscriptionMessage(topics = tags))
    }
}
