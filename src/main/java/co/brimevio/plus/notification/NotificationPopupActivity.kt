/*
 * Activity that shows either a web page or a dialog described by its intent extras. onCreate picks
 * which one to show. For a dialog, it parses the action and the message with the notification
 * component's adapters and shows an AlertDialog whose buttons run their actions on the IO
 * scheduler. The activity finishes when the dialog is dismissed.
 */
package co.brimevio.plus.notification

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import app.config.ComponentLocator
import app.config.RxSchedulers
import app.logging.Logger
import app.notification.NotificationComponent
import co.brimevio.plus.notification.actions.DialogAction

/**
 * Shows what a notification action can't show from a service: a web page ([EXTRA_URL]) or the
 * dialog of a DialogAction ([EXTRA_DIALOG] with its message in [EXTRA_MESSAGE]).
 */
class NotificationPopupActivity : Activity() {
    /**
     * The shown dialog; it stays null until showDialog has shown it.
     */
    var dialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val component = ComponentLocator.getComponent(NotificationComponent::class.java)
        val url = intent.getStringExtra(EXTRA_URL)
        // A URL takes precedence over a dialog. The dialog also needs an initialised component,
        // and when neither case applies the activity finishes at once.
        when {
            url != null -> showWebView(url)
            component != null && intent.hasExtra(EXTRA_DIALOG) -> showDialog(component)
            else -> finish()
        }
    }

    private fun showWebView(url: String) {
        val webView = WebView(this)
        // Setting a WebViewClient keeps followed links loading inside this WebView.
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        webView.loadUrl(url)
    }

    private fun showDialog(component: NotificationComponent) {
        val action = component.actionAdapter.fromJson(intent.getStringExtra(EXTRA_DIALOG)!!) as? DialogAction
        val message = intent.getStringExtra(EXTRA_MESSAGE)?.let { component.messageAdapter.fromJson(it) }
        // An action of another type, or a missing message, closes the activity without showing
        // anything.
        if (action == null || message == null) {
            finish()
            return
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(action.title)
            .setMessage(action.content)
            .setOnDismissListener { finish() }
        // The icon is taken only from the image cache, which DialogAction.prepare fills. An icon
        // that is not cached is left out rather than downloaded here.
        action.iconUrl?.let { component.imageDownloader.getCachedImage(it) }
            ?.let { builder.setIcon(BitmapDrawable(resources, it)) }
        val slots = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
        // Buttons fill the positive, negative and neutral slots in order. With four buttons, the
        // fourth is dropped.
        action.buttons.take(slots.size).forEachIndexed { index, button ->
            val listener = DialogInterface.OnClickListener { _, _ ->
                component.runAction(button.action, message)
                    .subscribeOn(RxSchedulers.ioScheduler)
                    .subscribe({}, { Logger.errorWithThrowable("Notification", "Dialog button action failed", it) })
            }
            when (slots[index]) {
                DialogInterface.BUTTON_POSITIVE -> builder.setPositiveButton(button.text, listener)
                DialogInterface.BUTTON_NEGATIVE -> builder.setNegativeButton(button.text, listener)
                else -> builder.setNeutralButton(button.text, listener)
            }
        }
        // Tapping a button dismisses the dialog, and the dismiss listener then finishes the
        // activity while the action keeps running on the IO scheduler.
        dialog = builder.show()
    }

    companion object {
        const val EXTRA_URL = "brimevio_popup_url"
        const val EXTRA_DIALOG = "brimevio_popup_dialog"
        const val EXTRA_MESSAGE = "brimevio_popup_message"
    }
}
