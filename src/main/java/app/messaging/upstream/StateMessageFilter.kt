/*
 * Predicate that keeps only messages whose state is UpstreamMessageState.InFlight and drops every
 * other state.
 */
package app.messaging.upstream

import co.brimevio.plus.messaging.UpstreamMessageState
import io.reactivex.functions.Predicate

object StateMessageFilter : Predicate<InFlightMessage> {
    override fun test(it: InFlightMessage): Boolean = it.state is UpstreamMessageState.InFlight
}
