/*
 * Singleton function that wraps a Moshi instance in a new WebViewActionJsonAdapter on every call.
 */
package notification.adapter

import co.brimevio.plus.notification.actions.WebViewActionJsonAdapter
import com.squareup.moshi.Moshi

object WebViewActionAdapter : (Moshi) -> WebViewActionJsonAdapter {
    override fun invoke(p1: Moshi) : WebViewActionJsonAdapter {
        return WebViewActionJsonAdapter(p1)
    }
}
