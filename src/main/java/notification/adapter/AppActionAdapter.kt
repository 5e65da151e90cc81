/*
 * Singleton function that builds a new AppActionJsonAdapter from each Moshi instance passed in.
 */
package notification.adapter

import co.brimevio.plus.notification.actions.AppActionJsonAdapter
import com.squareup.moshi.Moshi

object AppActionAdapter : (Moshi) -> AppActionJsonAdapter {
    override fun invoke(p1: Moshi) : AppActionJsonAdapter {
        return AppActionJsonAdapter(p1)
    }
}
