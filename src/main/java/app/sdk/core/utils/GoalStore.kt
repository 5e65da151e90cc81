/*
 * Analytics stays enabled when the manifest flag is null; only an explicit false turns it off.
 */
package app.sdk.core.utils

import android.content.Context
import app.topic.AppManifest

/** Says whether analytics goals run: on unless the manifest sets brimevio_analytics_enabled to false. */
class GoalStore(context: Context, private val appManifest: AppManifest) {
    val isEnabled: Boolean
        get() = appManifest.analyticsEnabled != false
}
