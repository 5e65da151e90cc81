/*
 * Wraps the messenger's requestSend as a function of one signal.
 */
package app.messaging.upstream

/**
 * Passes each signal unchanged to the messenger as a send request.
 */
class SendRequestHandler internal constructor(private val messenger: UpstreamMessenger) : (UpstreamMessenger.UpstreamSignal) -> Unit {

    override fun invoke(signal: UpstreamMessenger.UpstreamSignal) {
        messenger.requestSend(signal)
    }
}
