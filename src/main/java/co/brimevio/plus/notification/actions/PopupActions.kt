/*
 * Defines notification actions that show UI or start downloads through the notification component.
 * Only DialogAction has a real prepare step: it loads its icon into the image cache so the dialog
 * can later show it from there. The others finish prepare at once and do all their work in
 * execute.
 */
package co.brimevio.plus.notification.actions

import app.extensions.isUrl
import app.notification.actions.Action
import co.brimevio.plus.notification.messages.downstream.NotificationButton
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import io.reactivex.Completable
import notification.adapter.NotificationData

/** Shows [url] in the SDK's web view screen. */
@JsonClass(generateAdapter = true)
data class WebViewAction(@Json(name = "url") val url: String) : SimpleAction {
    override fun execute(notification: NotificationData) =
        notification.notifComponent.showWebView(url)
}

/** Shows a dialog; each of its buttons (up to three) runs its own action. */
@JsonClass(generateAdapter = true)
data class DialogAction(
    @Json(name = "title") val title: String? = null,
    @Json(name = "content") val content: String? = null,
    @Json(name = "icon") val iconUrl: String? = null,
    @Json(name = "buttons") val buttons: List<NotificationButton> = emptyList()
) : Action {
    /** The icon is fetched into the image cache before the dialog shows. */
    override fun prepare(notification: NotificationData): Completable = Completable.fromAction {
        // Runs when the Completable is subscribed, on the subscriber's thread. A null or non-URL
        // icon is skipped, and an exception from the prefetch becomes the Completable's error.
        if (iconUrl != null && iconUrl.isUrl()) notification.notifComponent.imageDownloader.prefetchImage(iconUrl)
    }

    override fun execute(notification: NotificationData) =
        notification.notifComponent.showDialog(this, notification.notification)
}

/** Downloads an app's package with the system download manager. */
@JsonClass(generateAdapter = true)
data class DownloadAppAction(
    @Json(name = "dl_url") val downloadUrl: String,
    @Json(name = "package_name") val packageName: String,
    @Json(name = "title") val title: String? = null
) : SimpleAction {
    override fun execute(notification: NotificationData) {
        // The file is named after the package: package "x.y" with no title gives "x.y.apk", titled
        // "x.y".
        notification.notifComponent.downloadFile(downloadUrl, "$packageName.apk", title ?: packageName)
    }
}

/** Downloads an app's package and shows a web page meanwhile. */
@JsonClass(generateAdapter = true)
data class DownloadAndWebViewAction(
    @Json(name = "dl_url") val downloadUrl: String,
    @Json(name = "package_name") val packageName: String,
    @Json(name = "url") val webViewUrl: String,
    @Json(name = "title") val title: String? = null
) : SimpleAction {
    override fun execute(notification: NotificationData) {
        // The download starts before the web view opens. If downloadFile throws, the page is not
        // shown.
        notification.notifComponent.downloadFile(downloadUrl, "$packageName.apk", title ?: packageName)
        notification.notifComponent.showWebView(webViewUrl)
    }
}
