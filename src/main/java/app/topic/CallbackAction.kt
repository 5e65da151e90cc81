/*
 * Lets an Rx chain end by calling back a listener. run() sends it through
 * PushManager.notifyCallback, so the listener runs on the main thread and its exceptions are
 * logged.
 */
package app.topic

import io.reactivex.functions.Action

/**
 * Turns a [PushManager.Callback] into an Rx action that notifies it on the main thread.
 */
class CallbackAction(private val callback: PushManager.Callback) : Action {
    override fun run() = PushManager.notifyCallback(callback)
}
