/*
 * Singleton function that wraps a Moshi instance in a new IntentActionJsonAdapter on every call.
 */
package notification.adapter

import co.brimevio.plus.notification.actions.IntentActionJsonAdapter
import com.squareup.moshi.Moshi

object IntentActionAdapter : (Moshi) -> IntentActionJsonAdapter {
    override fun invoke(p1: Moshi) : IntentActionJsonAdapter {
        return IntentActionJsonAdapter(p1)
    }
}
