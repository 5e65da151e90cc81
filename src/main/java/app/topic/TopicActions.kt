/*
 * Two RxJava Actions that, when run, change a topic subscription through the TopicManager from
 * CoreComponent and tell the callback through PushManager.notifyCallback only once the change
 * succeeds.
 */
package app.topic

import app.di.CoreComponent
import io.reactivex.functions.Action

/**
 * Subscribes to [topic] (with the app id appended) and notifies [callback] on success.
 */
class TopicSubscribeAction(
    private val core: CoreComponent,
    private val topic: String,
    private val callback: PushManager.Callback
) : Action {
    /**
     * The empty error consumer keeps a failure from reaching RxJava's global error handler. The
     * returned Disposable is not kept, so the call always runs to its end.
     */
    override fun run() {
        // Failures are logged by TopicManager; the callback runs only on success.
        core.getTopicManager().subscribe(topic, true)
            .subscribe({ PushManager.notifyCallback(callback) }, { })
    }
}

/**
 * Unsubscribes from [topic] (named as [TopicSubscribeAction] names it) and notifies [callback].
 */
class TopicUnsubscribeAction(
    private val core: CoreComponent,
    private val topic: String,
    private val callback: PushManager.Callback
) : Action {
    override fun run() {
        core.getTopicManager().unsubscribe(topic, true)
            .subscribe({ PushManager.notifyCallback(callback) }, { })
    }
}
