/*
 * Opens the system content picker for a page's file input and keeps the WebView's result callback
 * on the activity. The picked file reaches the page only once the activity answers that callback
 * for fileChooserRequestCode.
 */
package app.webview

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.valsanex.app.MainActivity

class FileChooserClient constructor(private val activity: MainActivity) : WebChromeClient() {
    override fun onShowFileChooser(
        view: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Double check that we don't have any existing callbacks
        if (activity.fileChooserCallback != null) {
            // A callback still pending is answered with null, as a cancel, before it is replaced.
            activity.fileChooserCallback!!.onReceiveValue(null)
        }
        activity.fileChooserCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType("*/*")
        activity.startActivityForResult(
            Intent.createChooser(intent, "File Chooser"),
            activity.fileChooserRequestCode
        )
        // True tells the WebView that the host will call the stored callback.
        return true
    }
}
