/*
 * Robolectric tests of the main WebView's clients and the activity around them. Page starts and
 * finishes are reported to the page by loading javascript: URLs that call JavaScriptCallbacks, and
 * a payment link arriving as a new intent reaches the same object as an escaped string. A load
 * error shows the loading screen or a try-again screen, depending on the network. Back goes
 * through history, or leaves the app from the index page. Downloads need the storage permission
 * and are named from their URLs, and the file chooser keeps one pending callback that the activity
 * result answers.
 */
package app.webview

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import app.register.LoadingDialogFragment
import app.register.LoadingFragment
import app.register.LoginFragment
import app.register.TryAgainFragment
import com.valsanex.app.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 5, 7 and 8: page events, back button, payment link, downloads, file chooser. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    /**
     * A minimal main-frame GET request for the client callbacks that take a WebResourceRequest.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Adds a user and logs in on a new MainActivity, leaving the site loading.
     */
    private fun loggedIn(mobile: String): MainActivity {
        addUser(mobile, "pw")
        return startMain().get().apply { login(mobile, "pw") }
    }

    @Test
    fun pageEventsCallThePageAndPaymentLinkCallsItsCallback() {
        val ctl = startMain()
        val a = ctl.get()
        val web = shadowOf(a.web)
        val client = web.webViewClient
        a.bridge.showLoading()
        // Before login, a page load is not overridden and does not replace the login fragment,
        // even after showLoading.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://parcel-shop.example/x")))
        idle()
        assertTrue(a.shown is LoginFragment)

        addUser("09120000031", "pw")
        a.login("09120000031", "pw")
        a.bridge.hideLoading()
        idle()
        // The quote in the URL is escaped with a backslash so it stays inside the single-quoted
        // JavaScript string.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://parcel-shop.example/o?q='x")))
        idle()
        // Once logged in, a page start shows the loading fragment.
        assertTrue(a.shown is LoadingFragment)
        assertEquals("javascript: JavaScriptCallbacks.onWebViewLoadingPage('https://parcel-shop.example/o?q=\\'x')", web.lastLoadedUrl)
        client.onPageFinished(a.web, "https://parcel-shop.example/o")
        idle()
        // A finished page clears the shown fragment.
        assertNull(a.shown)
        assertEquals("javascript: JavaScriptCallbacks.onWebViewFinishedLoading('https://parcel-shop.example/o')", web.lastLoadedUrl)
        // The String overload returns true and loads the URL itself.
        assertTrue(client.shouldOverrideUrlLoading(a.web, "https://parcel-shop.example/p"))
        assertEquals("https://parcel-shop.example/p", web.lastLoadedUrl)

        // An ordinary web URL arriving as an intent changes nothing; only the payment scheme is
        // passed to the page.
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://parcel-shop.example/q")))
        assertEquals("https://parcel-shop.example/p", web.lastLoadedUrl)
        ctl.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("parcelshop://payment?ok=1")))
        assertEquals("javascript: JavaScriptCallbacks.onPaymentResult('parcelshop\\u003a\\u002f\\u002fpayment\\u003fok\\u003d1')", web.lastLoadedUrl)
    }

    @Test
    fun offlineErrorShowsTryAgainThatReloads() {
        val a = loggedIn("09120000032")
        val client = shadowOf(a.web).webViewClient
        // With the network up a load error only shows the loading screen; without it the try-again
        // screen shows the no-network message.
        client.onReceivedError(a.web, request("https://parcel-shop.example/o"), null)
        idle()
        assertTrue(a.shown is LoadingFragment)
        val net = a.network(null)
        client.onReceivedError(a.web, request("https://parcel-shop.example/o"), null)
        idle()
        val retry = a.shown as TryAgainFragment
        assertEquals("عدم اتصال به اینترنت", retry.messageView.text.toString())
        a.network(net)
        retry.submitBtn.performClick()
        // Retry reloads the WebView once and shows its progress bar.
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        assertEquals(View.VISIBLE, retry.progressBar.visibility)
    }

    @Test
    fun backButtonRules() {
        val a = loggedIn("09120000033")
        val web = shadowOf(a.web)
        web.setCanGoBack(true)
        a.onBackPressed() // on the loading screen
        idle()
        assertNull(a.shown)
        // Back from the loading screen goes back in history, clears the screen and tells the page.
        assertEquals(1, web.goBackInvocations)
        assertTrue(web.lastLoadedUrl.startsWith("javascript: JavaScriptCallbacks.onWebViewNavigateBack('"))
        // A loading dialog in the overlay does not hold back the press; it is hidden and history
        // goes back again.
        a.bridge.showDialogLoading("…")
        idle()
        a.onBackPressed()
        idle()
        assertEquals(2, web.goBackInvocations)
        assertEquals(View.GONE, a.findViewById<View>(R.id.frag_holder_overlay).visibility)
        a.web.loadUrl("https://parcel-shop.example/orders")
        a.onBackPressed()
        assertEquals(3, web.goBackInvocations)
        // On any page other than the index, back stays in the app.
        assertFalse(shadowOf(a).isTaskMovedToBack)
        a.web.loadUrl("https://www.parcel-shop.example/Index")
        // On the index page, back moves the task to the back instead of going back in history, and
        // the loading dialog stays in the overlay.
        a.onBackPressed()
        assertEquals(3, web.goBackInvocations)
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertTrue(a.overlay is LoadingDialogFragment)
    }

    @Test
    fun downloadsWithPermissionNameTheFile() {
        val a = loggedIn("09120000034")
        a.web.loadUrl("https://parcel-shop.example/orders")
        // With the permission granted, downloads go straight to DownloadManager.
        shadowOf(a.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        val listener = shadowOf(a.web).downloadListener
        val urls = listOf("https://parcel-shop.example/files/guide.pdf", "https://parcel-shop.example/orderdetails/pdf/220449",
            "https://parcel-shop.example/pdf/abc", "https://parcel-shop.example/orderdetails/receipt/77",
            "https://parcel-shop.example/none/5")
        // Five downloads are started, but the last path fits no naming rule and is not enqueued.
        for (url in urls) listener.onDownloadStart(url, "ua", null, "application/pdf", 1)
        idle()
        assertNull(a.shown)
        // Requests are enqueued off the UI thread; the sleep then confirms that no fifth request
        // arrives late.
        waitFor { dm.requestCount == 4 }
        Thread.sleep(500)
        idle()
        assertEquals(4, dm.requestCount)
        val names = (0 until 4L).map { shadowOf(dm.getRequest(it)).run { uri.toString() + " " + destination.lastPathSegment } }
        // A name comes from the last path segment, from the id after orderdetails/pdf or receipt,
        // or is a fixed name for the /pdf/ path.
        assertEquals(listOf(urls[0] + " guide.pdf", urls[1] + " order_220449.pdf", urls[2] + " order.pdf", urls[3] + " receipt_77.pdf"), names)
        // The toast names the last file enqueued.
        assertEquals("در حال دانلود : receipt_77.pdf", ShadowToast.getTextOfLatestToast())
        // the page's session cookie goes with its own host's downloads only
        CookieManager.getInstance().setCookie("https://parcel-shop.example", "session=s34")
        listener.onDownloadStart("https://parcel-shop.example/files/a.pdf", "ua", null, "application/pdf", 1)
        listener.onDownloadStart("https://other.example/files/b.pdf", "ua", null, "application/pdf", 1)
        // single requires exactly one Cookie header on each request.
        val cookies = (4 until 6L).map { shadowOf(dm.getRequest(it)).requestHeaders.single { h -> h.first == "Cookie" }.second }
        assertEquals("session=s34", cookies[0])
        assertFalse("session" in cookies[1].orEmpty())
    }

    @Test
    fun downloadsWithoutPermissionAskForIt() {
        val a = startMain().get()
        shadowOf(a.application).denyPermissions(WRITE_EXTERNAL_STORAGE)
        val listener = shadowOf(a.web).downloadListener
        listener.onDownloadStart("https://parcel-shop.example/files/guide.pdf", "ua", null, "application/pdf", 1)
        shadowOf(a).lastRequestedPermission.run {
            // The first attempt asks for the storage permission with request code 123.
            assertEquals(123, requestCode)
            assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), requestedPermissions)
        }
        // Pops the permission screen so that the next check sees only the settings screen.
        shadowOf(a).nextStartedActivity // the system's permission screen
        // Once a rationale should be shown, the app shows a dialog whose positive button opens the
        // app's details settings, and nothing is downloaded.
        shadowOf(a.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        listener.onDownloadStart("https://parcel-shop.example/files/guide.pdf", "ua", null, "application/pdf", 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.valsanex.app", settings.dataString)
        assertEquals(0, shadowOf(a.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun fileChooserAnswersThePage() {
        val a = startMain().get()
        val chrome = shadowOf(a.web).webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        // A second chooser request answers the pending callback with null before taking its place.
        assertTrue(chrome.onShowFileChooser(a.web, callback, null))
        assertTrue(chrome.onShowFileChooser(a.web, callback, null))
        assertEquals(listOf(null), answers) // the first request is cancelled
        val started = shadowOf(a).nextStartedActivityForResult
        // The chooser is started for result with code 121, wrapping a GET_CONTENT pick of any
        // openable type.
        assertEquals(121, started.requestCode)
        val pick = started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "*/*"), listOf(pick.action, pick.type))
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE))
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/1")))
        // The result's data URI goes to the callback, which is then cleared.
        assertEquals(listOf(null, listOf(Uri.parse("content://docs/1"))), answers)
        assertNull(a.fileChooserCallback)
        assertTrue(chrome.onShowFileChooser(a.web, callback, null))
        // A cancelled result answers null and also clears the callback.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, listOf(Uri.parse("content://docs/1")), null), answers)
        assertNull(a.fileChooserCallback)
    }
}
