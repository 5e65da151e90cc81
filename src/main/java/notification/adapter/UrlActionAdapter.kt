/*
 * Singleton function that wraps a Moshi instance in a new UrlActionJsonAdapter.
 */
package notification.adapter

import co.brimevio.plus.notification.actions.UrlActionJsonAdapter
import com.squareup.moshi.Moshi

object UrlActionAdapter : (Moshi) -> UrlActionJsonAdapter {
    override fun invoke(p1: Moshi) : UrlActionJsonAdapter {
        return UrlActionJsonAdapter(p1)
    }
}
