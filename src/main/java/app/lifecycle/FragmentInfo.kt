/*
 * Describes fragments in two shapes. One is taken from a goal's definition; the other is built
 * from a live fragment by [SessionFragmentInfo.of], which reads the fragment's class, its
 * container and its host activity.
 */
package app.lifecycle

import android.content.res.Resources
import androidx.fragment.app.Fragment

/**
 * A fragment a goal names: its source class name, its class name in this build ([obfuscatedName],
 * null when unknown), its container's id name and the activity it is shown in.
 */
data class GoalFragmentInfo(
    val actualName: String,
    val obfuscatedName: String?,
    val fragmentId: String,
    val activityClassName: String
)

/**
 * A fragment as shown: its class's simple name, its container's id name (its tag when it has no
 * container) and the simple name of its activity ([parent]).
 */
data class SessionFragmentInfo(val fragmentName: String, val fragmentId: String, val parent: String) {
    companion object {
        fun of(fragment: Fragment): SessionFragmentInfo {
            // An id of 0 means the fragment was added without a container, so no resource name is
            // looked up.
            val id = if (fragment.id == 0) null else try {
                fragment.resources.getResourceEntryName(fragment.id)
            } catch (e: Resources.NotFoundException) {
                // Ids that are not resource entries are kept as their decimal number.
                fragment.id.toString()
            }
            // With no container the tag is used, and with neither an empty string. requireActivity
            // throws if the fragment is not attached to an activity.
            return SessionFragmentInfo(fragment.javaClass.simpleName, id ?: fragment.tag ?: "",
                    fragment.requireActivity().javaClass.simpleName)
        }
    }
}
