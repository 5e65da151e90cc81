package app.webview

import timber.log.Timber

class PageFinishedRunnable(private val callbacks: JsCallbacks, private val url: String) : Runnable {
    override fun run() {
        Timber.d("webview FINISHED loading page -> $url")
        // escape the url so it cannot end the JavaScript string literal
        val escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'")
        // Backslashes are escaped before quotes so the backslash added before each quote stays
        // single.
        callbacks.webView.loadUrl("javascript: JavaScriptCallbacks.onWebViewFinishedLoading('$escapedUrl')")
    }
}
