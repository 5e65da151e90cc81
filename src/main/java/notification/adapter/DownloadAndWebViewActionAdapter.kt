/*
 * Singleton function mapping a Moshi instance to a DownloadAndWebViewActionJsonAdapter; every
 * invocation constructs a new adapter, nothing is cached.
 */
package notification.adapter

import co.brimevio.plus.notification.actions.DownloadAndWebViewActionJsonAdapter
import com.squareup.moshi.Moshi

object DownloadAndWebViewActionAdapter : (Moshi) -> DownloadAndWebViewActionJsonAdapter {
    override fun invoke(p1: Moshi) : DownloadAndWebViewActionJsonAdapter {
        return DownloadAndWebViewActionJsonAdapter(p1)
    }
}
