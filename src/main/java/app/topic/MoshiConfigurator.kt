/*
 * Registers the app's Moshi adapters on a builder: the custom type factory first, then adapters
 * for response status, upstream message state, network type and backoff policy.
 */
package app.topic

import co.brimevio.plus.BackoffPolicyAdapter
import co.brimevio.plus.messaging.ResponseMessage
import co.brimevio.plus.messaging.UpstreamMessageState
import co.brimevio.plus.utils.NetworkType
import com.squareup.moshi.Moshi

object MoshiConfigurator: (Moshi.Builder) -> Unit {
    override fun invoke(builder: Moshi.Builder) {
        builder.add(MoshiAdapterFactory)
        builder.add(ResponseMessage.Status.Adapter())
        builder.add(UpstreamMessageState.Adapter())
        builder.add(NetworkType.Adapter())
        builder.add(BackoffPolicyAdapter())
    }
}
