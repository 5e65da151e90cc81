package app.webview

import timber.log.Timber

class PageLoadingRunnable(private val callbacks: JsCallbacks, private val url: String) : Runnable {
    override fun run() {
        Timber.d("webview loading page -> $url")
        // escape the url so it cannot end the JavaScript string literal
        val escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'")
        // Example: a'b becomes a\'b; doubling backslashes first keeps that added backslash single.
        callbacks.webView.loadUrl("javascript: JavaScriptCallbacks.onWebViewLoadingPage('$escapedUrl')")
    }
}
