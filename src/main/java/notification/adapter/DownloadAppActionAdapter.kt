/*
 * Singleton function that builds a new DownloadAppActionJsonAdapter around whichever Moshi
 * instance it is given.
 */
package notification.adapter

import co.brimevio.plus.notification.actions.DownloadAppActionJsonAdapter
import com.squareup.moshi.Moshi

object DownloadAppActionAdapter : (Moshi) -> DownloadAppActionJsonAdapter {
    override fun invoke(p1: Moshi) : DownloadAppActionJsonAdapter {
        return DownloadAppActionJsonAdapter(p1)
    }
}
