/*
 * Singleton function that builds a new FallbackActionJsonAdapter around whichever Moshi instance
 * it is given.
 */
package notification.adapter

import co.brimevio.plus.notification.actions.FallbackActionJsonAdapter
import com.squareup.moshi.Moshi

object FallbackActionAdapter : (Moshi) -> FallbackActionJsonAdapter {
    override fun invoke(p1: Moshi) : FallbackActionJsonAdapter {
        return FallbackActionJsonAdapter(p1)
    }
}
