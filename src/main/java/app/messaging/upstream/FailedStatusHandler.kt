package app.messaging.upstream

class FailedStatusHandler internal constructor(private val reporter: UpstreamMessenger) : (UpstreamMessenger.UpstreamSignal) -> Unit {

    /**
     * Passes each signal unchanged to the messenger as a send request.
     */
    override fun invoke(signal: UpstreamMessenger.UpstreamSignal) {

        reporter.requestSend(signal)
    }
}
