/*
 * RxJava predicate that passes only upstream signals whose send priority is LATE.
 */
package app.messaging.upstream

import io.reactivex.functions.Predicate

object LateStatusFilter : Predicate<UpstreamMessenger.UpstreamSignal> {

    override fun test(signal: UpstreamMessenger.UpstreamSignal) = signal.sendPriority == ParcelStatus.LATE
}
