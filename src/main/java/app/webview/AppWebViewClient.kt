/*
 * Drives the app's native overlay from WebView page events. A finished page clears the fragment
 * holder when a login is stored and the network is up, a link request shows the login or loading
 * screen, and an offline load error shows a retry screen. Page loading and page finish are also
 * passed to the page's script by posting runnables on the WebView held in activity.jsCallbacks.
 * AuthPrefs must be initialised before any page loads, or these callbacks throw.
 */
package app.webview

import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.auth.AuthPrefs
import app.core.UiHelper
import app.register.LoadingFragment
import app.register.LoginFragment
import app.register.TryAgainFragment
import app.rx.ops.NetworkUtils
import com.valsanex.app.MainActivity
import com.valsanex.app.R
import timber.log.Timber

class AppWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        val callbacks = activity.jsCallbacks
        // Posted rather than run now, so the JavaScript call runs later from the WebView's own
        // queue; a null url is sent as an empty string.
        callbacks.webView.post(PageFinishedRunnable(callbacks, url ?: ""))
        val prefs = AuthPrefs.instance
            ?: throw IllegalStateException("you should call method init on Prefs first")
        // The fragment holder is cleared only when a login is stored (its token) and the network
        // is up; otherwise the overlay stays.
        if (prefs.token != null && NetworkUtils.isConnected(
                activity
            )
        ) {
            UiHelper.clearFragment(activity)
        }
        Timber.d("########## url --->> $url")
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (!NetworkUtils.isConnected(activity)) {
            UiHelper.switchFragment(activity, TryAgainFragment().apply {
                // Retry reloads the WebView that reported the error; if that view was null,
                // nothing happens.
                retryAction = { view?.reload() }
                message = "\u0639\u062f\u0645 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a"
            })
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // Loads every link in the same WebView and returns true, which tells the WebView that the
        // host has handled the link itself.
        view?.loadUrl(url)
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Page loading callback...
            val callbacks = activity.jsCallbacks
            val url = request?.url?.toString() ?: ""
            callbacks.webView.post(PageLoadingRunnable(callbacks, url))
        }
        if (NetworkUtils.isConnected(activity)) {
            val mFrag = activity.supportFragmentManager.findFragmentById(R.id.frag_holder)
            val prefs = AuthPrefs.instance
                ?: throw IllegalStateException("you should call method init on Prefs first")
            if (prefs.token == null) {
                // Without a stored login the login screen replaces whatever is showing.
                UiHelper.switchFragment(activity, LoginFragment())
            } else {
                if (mFrag != null) {
                    // An existing LoadingFragment is kept rather than replaced, so repeated link
                    // requests do not restart it; while offline, this method changes no fragment.
                    if (mFrag !is LoadingFragment) {
                        UiHelper.switchFragment(activity, LoadingFragment())
                    }
                } else {
                    UiHelper.switchFragment(activity, LoadingFragment())
                }
            }
        }
        // return true to pass task to caller, and false to webView itself...
        return false
    }
}
