/*
 * RxJava predicate that passes only upstream signals whose send priority is SOON.
 */
package app.messaging.upstream

import io.reactivex.functions.Predicate

object SoonStatusFilter : Predicate<UpstreamMessenger.UpstreamSignal> {

    override fun test(signal: UpstreamMessenger.UpstreamSignal) = signal.sendPriority == ParcelStatus.SOON
}
