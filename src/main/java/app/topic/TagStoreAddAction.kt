/*
 * When run, copies every given tag entry into the manager's tag store.
 */
package app.topic

import io.reactivex.functions.Action

internal class TagStoreAddAction(
    private val manager: TagSubscriptionManager,
    private val tags: Map<String, String>) : Action {
    override fun run() {
        manager.tagStore.putAll(tags)
    }
}
