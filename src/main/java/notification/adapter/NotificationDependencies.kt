/*
 * Pairs the Moshi provider and Android context in one read-only holder.
 */
package notification.adapter

import android.content.Context
import app.config.MoshiProvider

class NotificationDependencies (val moshi: MoshiProvider,
                                val context: Context)
