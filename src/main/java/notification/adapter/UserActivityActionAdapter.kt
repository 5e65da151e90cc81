/*
 * Singleton function that builds a new UserActivityActionJsonAdapter around whichever Moshi
 * instance it is given.
 */
package notification.adapter

import co.brimevio.plus.notification.actions.UserActivityActionJsonAdapter
import com.squareup.moshi.Moshi

object UserActivityActionAdapter : (Moshi) -> UserActivityActionJsonAdapter {
    override fun invoke(p1: Moshi) : UserActivityActionJsonAdapter {
        return UserActivityActionJsonAdapter(p1)
    }
}
