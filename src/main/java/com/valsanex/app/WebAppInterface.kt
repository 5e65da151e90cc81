/*
 * Exposes native Android actions to JavaScript running in the app's WebView. The page calls each
 * @JavascriptInterface method off the main thread, so nearly every method moves to the UI thread
 * with runOnUiThread before it touches fragments, dialogs, intents or preferences. Results reach
 * the page only by running a named JavaScript callback through loadUrl on the WebView with id
 * webView, posted to that view. Push-related methods first check that PushManager is initialized
 * and registered, and they log exceptions instead of letting them escape.
 */
package com.valsanex.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.auth.AuthPrefs
import app.core.UiHelper
import app.register.LoadingDialogFragment
import app.register.LoadingFragment
import app.register.LoginFragment
import app.register.RegisterFragment
import app.rx.ops.NetworkUtils
import app.topic.PushManager
import co.brimevio.plus.analytics.messages.upstream.EventMessage
import org.json.JSONObject
import com.valsanex.app.utils.BrimevioNotInitialized
import com.valsanex.app.utils.BrimevioNotRegistered
import timber.log.Timber

class WebAppInterface(private val mContext: Context) {
    /**
     * The cast throws ClassCastException at construction if the context is not a MainActivity, so
     * this interface can only be built from that activity.
     */
    private val activity = mContext as MainActivity

    @JavascriptInterface
    fun hideLoading() {
        activity.runOnUiThread {
            UiHelper.clearFragment(activity)
        }
    }

    @JavascriptInterface
    fun showLoading() {
        activity.runOnUiThread {
            UiHelper.switchFragment(activity, LoadingFragment())
        }
    }

    @JavascriptInterface
    fun logNative(str: String) {
        activity.runOnUiThread {
            Timber.d(str)
        }
    }

    @JavascriptInterface
    fun showToast(toast: String) {
        activity.runOnUiThread {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun showDialogWithOptions(message: String, option1: String, option2: String, callback: String?) {
        // Passes the chosen option to the page's callback function, quoted as a JS string literal
        fun sendDialogMessage(text: String) {
            activity.findViewById<WebView>(R.id.webView).post {
                // With a null or blank callback nothing is sent back, and the button only closes
                // the dialog.
                if (!callback.isNullOrBlank()) {
                    activity.findViewById<WebView>(R.id.webView).loadUrl("javascript: $callback(" + JSONObject.quote(text) + ")")
                }
            }
        }
        activity.runOnUiThread {
            val dialog = AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(option1) { _, _ ->
                    sendDialogMessage(option1)
                }
                .setNegativeButton(option2) { _, _ ->
                    sendDialogMessage(option2)

                }.create()
            // The dialog is shown through NetworkUtils.showWithTypeface using the app-wide
            // App.typeface, not by calling show() directly.
            NetworkUtils.showWithTypeface(dialog, App.typeface)
        }
    }

    @JavascriptInterface
    fun showLoginPage() {
        activity.runOnUiThread {
            UiHelper.switchFragment(activity, LoginFragment())
        }
    }

    @JavascriptInterface
    fun showRegisterPage() {
        activity.runOnUiThread {
            UiHelper.switchFragment(activity, RegisterFragment())
        }
    }

    @JavascriptInterface
    fun setUserDataOnBrimevio(email: String?, mobile: String, id: String?) {
        activity.runOnUiThread {
            try {
                if (PushManager.isInitialized()) {
                    if (PushManager.isRegistered()) {
                        email?.let { PushManager.setEmail(it) }
                        mobile?.let { PushManager.setMobile(it) }
                        id?.let { PushManager.setId(it) }
                    } else
                        Timber.e(BrimevioNotRegistered())
                } else {
                    // No field is set in either failure branch, and the matching exception is only
                    // logged.
                    Timber.e(BrimevioNotInitialized())
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    @JavascriptInterface
    fun subscribeToBrimevioTopic(topic: String, callback: String?) {
        activity.runOnUiThread {
            try {
                // Unlike setUserDataOnBrimevio, an uninitialized or unregistered manager is
                // skipped without logging, and the callback never runs.
                if (PushManager.isInitialized() && PushManager.isRegistered()) {
                    val onDone = object : PushManager.Callback {
                        // The body posts to the WebView and calls the page's callback with no
                        // arguments, and does nothing when callback is null or blank.
                        override fun a() {
                            activity.findViewById<WebView>(R.id.webView).post {
                                if (!callback.isNullOrBlank()) {
                                    activity.findViewById<WebView>(R.id.webView).loadUrl("javascript: $callback()")
                                }
                            }
                        }
                    }
                    val core = PushManager.getCore("Subscribing to topic failed")
                    // A null core means the subscription is not attempted and the page's callback
                    // never runs.
                    if (core != null) {
                        // The TopicSubscribeAction subscribes to the lifecycle's waitForInit(), so
                        // the topic request waits for the core to finish initializing. onDone is
                        // handed to that action.
                        core.getLifecycle().waitForInit().subscribe(app.topic.TopicSubscribeAction(core, topic, onDone))
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    @JavascriptInterface
    fun unSubscribeFromBrimevioTopic(topic: String, callback: String?) {
        activity.runOnUiThread {
            try {
                // Same checks as subscribeToBrimevioTopic, with the same silent skips.
                if (PushManager.isInitialized() && PushManager.isRegistered()) {
                    val onDone = object : PushManager.Callback {
                        override fun a() {
                            activity.findViewById<WebView>(R.id.webView).post {
                                if (!callback.isNullOrBlank()) {
                                    activity.findViewById<WebView>(R.id.webView).loadUrl("javascript: $callback()")
                                }
                            }
                        }
                    }
                    val core = PushManager.getCore("Unsubscribing from topic failed")
                    if (core != null) {
                        // Uses TopicUnsubscribeAction behind the same waitForInit() gate, so it
                        // also runs only after core initialization.
                        core.getLifecycle().waitForInit().subscribe(app.topic.TopicUnsubscribeAction(core, topic, onDone))
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    @JavascriptInterface
    fun sendBrimevioEvent(event: String) {
        activity.runOnUiThread {
            try {
                if (PushManager.isInitialized() && PushManager.isRegistered()) {
                    // The analytics component is looked up by class. If it is null, the event is
                    // dropped without any log.
                    val analytics = PushManager.getComponent(app.sdk.core.AnalyticsComponent::class.java)
                    if (analytics != null) {
                        // The event string becomes a CUSTOM EventMessage, which goes on the
                        // postOffice with ParcelStatus.SOON.
                        analytics.postOffice.sendMessage(EventMessage(event, app.sdk.core.EventAction.CUSTOM, null), app.messaging.upstream.ParcelStatus.SOON)
                    }
                }
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
    }

    @JavascriptInterface
    fun callNumber(number: String) {
        activity.runOnUiThread {
            // ACTION_DIAL only fills in the dialer, and the user still places the call. For
            // example, number "123" becomes the URI tel:123.
            activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        }
    }

    @JavascriptInterface
    fun openBrowser(url: String) {
        activity.runOnUiThread {
            // The url string is parsed unchanged, so whichever app handles ACTION_VIEW for that
            // scheme opens it.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    @JavascriptInterface
    fun logout() {
        activity.runOnUiThread {
            Timber.d("logging out from android")
            val prefs = AuthPrefs.instance
                ?: throw IllegalStateException("you should call method init on Prefs first")
            val editor = prefs.preferences.edit()
            // Clears the six stored auth keys in one editor, so the saved session is gone before
            // the login page appears.
            editor.remove("token_key")
            editor.remove("email_key")
            editor.remove("id_key")
            editor.remove("mobile_key")
            editor.remove("user_key")
            editor.remove("pass_key")
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the fragment switch does not wait for the write.
            editor.apply()
            UiHelper.switchFragment(activity, LoginFragment())
        }
    }

    @JavascriptInterface
    fun hasConnection(): Boolean {
        // Runs directly on the calling bridge thread and returns its value synchronously to
        // JavaScript, because the page needs the boolean and no UI work is involved.
        return NetworkUtils.isConnected(activity)
    }

    @JavascriptInterface
    fun exitApp() {
        activity.runOnUiThread {
            // finish() closes only this activity.
            activity.finish()
        }
    }

    @JavascriptInterface
    fun showDialog(message: String) {
        activity.runOnUiThread {
            // The single positive button has an empty handler, so tapping it only dismisses the
            // dialog.
            val dialog = AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton("باشه") { _, _ ->
                }.create()
            NetworkUtils.showWithTypeface(dialog, App.typeface)

        }
    }

    @JavascriptInterface
    fun showWarningSnackBar(message: String) {
        activity.runOnUiThread {
            UiHelper.showSnackbar(activity, message)
        }
    }

    @JavascriptInterface
    fun showDialogLoading(msg: String) {
        activity.runOnUiThread {
            // apply sets message on the new fragment before it is handed to switchFragment.
            UiHelper.switchFragment(activity, LoadingDialogFragment().apply {
                message = msg
            })
        }
    }

    @JavascriptInterface
    fun rateApp() {
        activity.runOnUiThread {
            val uri = Uri.parse("market://details?id=" + activity.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            // NO_HISTORY keeps the store screen off the back stack once the user leaves it.
            // NEW_DOCUMENT with MULTIPLE_TASK opens it as a separate task.
            goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
            try {
                activity.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + activity.packageName)
                    )
                )
            }
        }
    }
}
