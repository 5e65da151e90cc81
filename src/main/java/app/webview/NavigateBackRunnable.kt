package app.webview

import timber.log.Timber

class NavigateBackRunnable(private val callbacks: JsCallbacks) : Runnable {
    override fun run() {
        Timber.d("navigating back from current page -> ${callbacks.webView.url}")
        // escape the url so it cannot end the JavaScript string literal
        val escapedUrl = callbacks.webView.url?.replace("\\", "\\\\")?.replace("'", "\\'")
        // When the WebView has no current url, the script receives the string 'null'.
        callbacks.webView.loadUrl("javascript: JavaScriptCallbacks.onWebViewNavigateBack('$escapedUrl')")
    }
}
