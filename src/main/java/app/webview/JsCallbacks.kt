package app.webview

import android.webkit.WebView
import com.valsanex.app.MainActivity

/**
 * Holds the WebView that the page-event runnables call JavaScript on.
 */
class JsCallbacks(activity: MainActivity, val webView: WebView)
