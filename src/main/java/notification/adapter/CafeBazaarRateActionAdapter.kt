/*
 * Singleton function mapping any Moshi instance to a fresh CafeBazaarRateActionJsonAdapter, built
 * anew on each call.
 */
package notification.adapter

import co.brimevio.plus.notification.actions.CafeBazaarRateActionJsonAdapter
import com.squareup.moshi.Moshi

object CafeBazaarRateActionAdapter : (Moshi) -> CafeBazaarRateActionJsonAdapter {
    override fun invoke(p1: Moshi) : CafeBazaarRateActionJsonAdapter {
        return CafeBazaarRateActionJsonAdapter(p1)
    }
}
