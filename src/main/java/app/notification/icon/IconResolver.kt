/*
 * Finds a drawable resource id in the app's own package for an icon name. It tries the name as
 * given, then a prefixed and normalized form, and returns 0 for a null or blank name or when
 * neither is found.
 */
package app.notification.icon

import android.content.Context

object IconResolver {
    fun getIconId(context: Context, iconName: String?): Int {
        if (iconName.isNullOrBlank()) {
            return 0
        }

        var resId = context.resources.getIdentifier(
            iconName,
            "drawable",
            context.packageName
        )
        // getIdentifier returns 0 when no resource matches, so a positive id means the name was
        // found as given.
        if (resId > 0) {
            return resId
        }

        // For example, "my-icon name" becomes "brimevio_ic_my_icon_name".
        val syntacticallyCorrectIconName = "brimevio_ic_" + iconName.replace(Regex("[- ]"), "_")
        resId = context.resources.getIdentifier(
            syntacticallyCorrectIconName,
            "drawable",
            context.packageName
        )

        // This can still be 0 when the normalized name is also missing.
        return resId
    }
}
