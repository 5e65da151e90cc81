/*
 * Singleton function that wraps a Moshi instance in a new DialogActionJsonAdapter on every call.
 */
package notification.adapter

import co.brimevio.plus.notification.actions.DialogActionJsonAdapter
import com.squareup.moshi.Moshi

object DialogActionAdapter : (Moshi) -> DialogActionJsonAdapter {
    override fun invoke(p1: Moshi) : DialogActionJsonAdapter {
        return DialogActionJsonAdapter(p1)
    }
}
