/*
 * Singleton function that wraps a Moshi instance in a new DismissActionJsonAdapter on every call.
 */
package notification.adapter

import co.brimevio.plus.notification.actions.DismissActionJsonAdapter
import com.squareup.moshi.Moshi

object DismissActionAdapter : (Moshi) -> DismissActionJsonAdapter {
    override fun invoke(p1: Moshi) : DismissActionJsonAdapter {
        return DismissActionJsonAdapter(p1)
    }
}
