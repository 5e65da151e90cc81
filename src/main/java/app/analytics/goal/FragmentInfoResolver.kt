/*
 * Picks a goal's fragment id for the installed app version, which is read once when the resolver
 * is constructed.
 */
package app.analytics.goal

import c.a.a.util.AppInfoProvider
import co.brimevio.plus.analytics.goal.GoalMessageFragmentInfo

internal class FragmentInfoResolver(applicationInfoHelper: AppInfoProvider) {

    private val versionCode: Long? = applicationInfoHelper.getVersionCode()

    fun resolveFragment(goalMessageFragmentInfo: GoalMessageFragmentInfo): String?{
        // With no version code, no fragment can be chosen; null also comes back when the map has
        // no entry for this version.
        versionCode ?: return null
        return goalMessageFragmentInfo.fragmentIdsByVersion[versionCode]
    }
}
