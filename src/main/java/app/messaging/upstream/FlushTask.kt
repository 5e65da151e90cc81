/*
 * Zero-argument callback that asks its UpstreamMessenger to send.
 */
package app.messaging.upstream

class FlushTask internal constructor(private val reporter: UpstreamMessenger) : () -> Unit {

    override fun invoke() {

        reporter.requestSend()
    }
}
