package app.analytics

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.analytics.goal.GoalViewKey
import app.lifecycle.GoalFragmentInfo
import app.lifecycle.SessionFragmentInfo
import co.brimevio.plus.analytics.AnalyticsException
import io.reactivex.Single

/**
 * Looks up the view of a view goal by its id name when subscribed (call on the main thread); a
 * view or fragment that can't be found ends the Single with an [AnalyticsException].
 */
object ViewFinder {
    fun findViewInActivity(viewGoalData: GoalViewKey, activity: Activity): Single<View> = Single.fromCallable {
        findView(viewGoalData.viewID, activity.window.decorView)
    }

    /** Searches the fragment of [activity] that the key's goalOptions names. */
    fun findViewInActivityFragment(viewGoalData: GoalViewKey, activity: Activity): Single<View> = Single.fromCallable {
        val info = viewGoalData.goalOptions ?: throw AnalyticsException("View goal names no fragment", "Id" to viewGoalData.viewID)
        val fragments = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
        val fragment = findFragment(fragments, info)
                ?: throw AnalyticsException("Fragment of view goal not found", "Fragment" to info.actualName)
        findView(viewGoalData.viewID, fragment.view)
    }

    fun findViewInFragment(viewGoalData: GoalViewKey, fragment: Fragment): Single<View> = Single.fromCallable {
        findView(viewGoalData.viewID, fragment.view)
    }

    /** Finds [info]'s fragment among [fragments] and their child fragments. */
    fun findFragment(fragments: List<Fragment>, info: GoalFragmentInfo): Fragment? {
        for (fragment in fragments) {
            if (fragment.isAdded && matches(info, SessionFragmentInfo.of(fragment))) return fragment
            if (fragment.isAdded) findFragment(fragment.childFragmentManager.fragments, info)?.let { return it }
        }
        return null
    }

    fun matches(info: GoalFragmentInfo, shown: SessionFragmentInfo) = info.fragmentId == shown.fragmentId &&
            (info.actualName == shown.fragmentName || info.obfuscatedName == shown.fragmentName)

    fun findView(viewId: String, root: View?): View {
        val context = root?.context ?: throw AnalyticsException("No view to search", "Id" to viewId)
        val id = context.resources.getIdentifier(viewId, "id", context.packageName)
        return (if (id == 0) null else root.findViewById<View>(id))
                ?: throw AnalyticsException("View of view goal not found", "Id" to viewId)
    }
}
