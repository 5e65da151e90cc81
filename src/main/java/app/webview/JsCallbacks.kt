/*
 * Holds the WebView on which the posted page runnables run their JavaScript.
 */
package app.webview

import android.webkit.WebView

class JsCallbacks(val webView: WebView)
