/*
 * Defines the simple notification actions and the helpers they share. Each execute reads the
 * context or notification component from NotificationData. Actions that open a screen go through
 * startNewTask, which turns a missing handler into ActionException. SimpleAction gives them a
 * prepare step that completes at once, and the app-opening actions share openApp.
 */
package co.brimevio.plus.notification.actions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.notification.actions.Action
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.reactivex.Completable
import notification.adapter.NotificationData

/** Starts [intent] as a new task; no matching activity is an [ActionException]. */
internal fun Context.startNewTask(intent: Intent) {
    // NEW_TASK is required when the context is not an activity. The flag is added to the caller's
    // own intent object.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        throw ActionException("No activity for notification action intent $intent", e)
    }
}

/** Opens the app's launcher activity. */
internal fun openApp(context: Context) {
    // The launch intent comes from the package manager. An app without a launcher activity throws
    // ActionException.
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: throw ActionException("App has no launcher activity")
    context.startNewTask(launch)
}

/** Actions with nothing to fetch before they run. */
interface SimpleAction : Action {
    override fun prepare(notification: NotificationData): Completable = Completable.complete()
}

@JsonClass(generateAdapter = true)
class AppAction : SimpleAction {
    override fun execute(notification: NotificationData) = openApp(notification.context)
}

/** Stands for an action whose type is unknown or whose data is bad: it opens the app. */
@JsonClass(generateAdapter = true)
class FallbackAction : SimpleAction {
    override fun execute(notification: NotificationData) = openApp(notification.context)
}

/** Only closes the notification. */
@JsonClass(generateAdapter = true)
class DismissAction : SimpleAction {
    /**
     * Cancels the notification held in NotificationData without opening anything.
     */
    override fun execute(notification: NotificationData) =
        notification.notifComponent.cancelNotification(notification.notification)
}

@JsonClass(generateAdapter = true)
data class UrlAction(@Json(name = "url") val url: String) : SimpleAction {
    /**
     * If no activity can view the URL, startNewTask throws ActionException.
     */
    override fun execute(notification: NotificationData) =
        notification.context.startNewTask(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

@JsonClass(generateAdapter = true)
data class IntentAction(
    @Json(name = "action") val action: String? = null,
    @Json(name = "uri") val uri: String? = null,
    @Json(name = "categories") val categories: List<String> = emptyList(),
    @Json(name = "package") val packageName: String? = null
) : SimpleAction {
    override fun execute(notification: NotificationData) {
        // Unset fields are skipped. With only uri set, the result is an ACTION_VIEW intent on that
        // URI with no categories and no package.
        val intent = Intent(action ?: Intent.ACTION_VIEW)
        uri?.let { intent.data = Uri.parse(it) }
        categories.forEach { intent.addCategory(it) }
        packageName?.let { intent.setPackage(it) }
        notification.context.startNewTask(intent)
    }
}

/** Opens one of the app's activities by class name, with string extras. */
@JsonClass(generateAdapter = true)
data class UserActivityAction(
    @Json(name = "activity") val activityName: String,
    @Json(name = "extras") val extras: Map<String, String> = emptyMap()
) : SimpleAction {
    override fun execute(notification: NotificationData) {
        val context = notification.context
        // A leading dot makes the name relative to this app: ".Main" in package "x.y" becomes
        // "x.y.Main". Any other name is used as given.
        val name = if (activityName.startsWith(".")) context.packageName + activityName else activityName
        // setClassName with the context targets this app's own package.
        val intent = Intent().setClassName(context, name)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        context.startNewTask(intent)
    }
}

/** Opens the Cafe Bazaar page of a package (this app by default) to rate it. */
@JsonClass(generateAdapter = true)
data class CafeBazaarRateAction(@Json(name = "package") val packageName: String? = null) : SimpleAction {
    override fun execute(notification: NotificationData) {
        val target = packageName ?: notification.context.packageName
        // The intent is limited to the package set below, so no other app handles it. If that app
        // is missing, startNewTask throws ActionException.
        val intent = Intent(Intent.ACTION_EDIT, Uri.parse("bazaar://details?id=$target"))
            .setPackage("com.farsitel.bazaar")
        notification.context.startNewTask(intent)
    }
}
