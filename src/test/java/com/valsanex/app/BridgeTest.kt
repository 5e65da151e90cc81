/*
 * Drives the page-facing bridge of a running MainActivity from JVM tests under Robolectric,
 * calling its methods directly as the web page would and checking what a user would see. Each test
 * starts the back end, the SDK and the activity through startMain. Results are read back from
 * Robolectric shadows: the fragment holders, the newest dialog, toast and snackbar, the intents
 * the activity started, the URLs loaded into the WebView and the DownloadManager's requests.
 * Checks follow idle() or waitFor, so work posted to the main looper, or done on other threads,
 * has run first.
 */
package com.valsanex.app

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.auth.AuthPrefs
import app.register.*
import app.topic.PushManager
import co.brimevio.plus.analytics.messages.upstream.EventMessage
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 6 (every @JavascriptInterface method of WebAppInterface, called as the page calls them) and job 9. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Returns the newest dialog Robolectric recorded. It also fails unless the dialog's message
     * view uses App.typeface, so every dialog checked through it is checked for the font as well.
     * The cast fails if the newest dialog is not an AlertDialog.
     */
    private fun MainActivity.dialog(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).also {
        assertEquals(App.typeface, it.findViewById<TextView>(android.R.id.message)!!.typeface)
    }

    @Test
    fun screensDialogsAndIntents() {
        val a = startMain().get()
        val js = a.bridge
        // The WebView's shadow keeps the last URL loaded, and that is how the page's JavaScript
        // callbacks are observed below.
        val web = shadowOf(a.web)
        js.showLoading()
        idle()
        assertTrue(a.shown is LoadingFragment)
        js.hideLoading()
        idle()
        assertNull(a.shown)
        assertEquals(View.GONE, a.findViewById<View>(R.id.frag_holder).visibility)
        js.showRegisterPage()
        idle()
        assertTrue(a.shown is RegisterFragment && a.overlay is RulesFragment)
        js.showLoginPage()
        idle()
        assertTrue(a.shown is LoginFragment)
        js.showDialogLoading("لطفا صبر کنید")
        idle()
        assertEquals("لطفا صبر کنید", (a.overlay as LoadingDialogFragment).textMsg.text.toString())
        js.logNative("from the page")
        js.showToast("سلام")
        assertEquals("سلام", ShadowToast.getTextOfLatestToast())
        js.showWarningSnackBar("هشدار")
        assertEquals("هشدار", a.snackbar())

        // The callback is called through a javascript: URL with the chosen button's label as its
        // one quoted argument, so the negative button gives onChoice("خیر").
        js.showDialogWithOptions("ادامه؟", "بله", "خیر", "onChoice")
        a.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("javascript: onChoice(\"خیر\")", web.lastLoadedUrl)
        // With a null callback the click must load nothing, so the last URL stays the one from the
        // previous dialog.
        js.showDialogWithOptions("ادامه؟", "بله", "خیر", null)
        a.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("javascript: onChoice(\"خیر\")", web.lastLoadedUrl)
        js.showDialog("پیام")
        a.dialog().run {
            assertEquals("پیام", findViewById<TextView>(android.R.id.message)!!.text.toString())
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            assertFalse(isShowing)
        }

        js.callNumber("02112345678")
        assertEquals(Intent.ACTION_DIAL to "tel:02112345678", shadowOf(a).nextStartedActivity.run { action to dataString })
        js.openBrowser("https://example.org/help")
        assertEquals(Intent.ACTION_VIEW to "https://example.org/help", shadowOf(a).nextStartedActivity.run { action to dataString })
        js.rateApp()
        assertEquals("market://details?id=com.valsanex.app", shadowOf(a).nextStartedActivity.dataString)
        // without a store app the store's web page opens
        val store = "http://play.google.com/store/apps/details?id=com.valsanex.app"
        // From here on, startActivity throws when nothing resolves an intent. Only the web store
        // URL gets a handler, so the market: intent fails and rateApp has to fall back to the web
        // page.
        shadowOf(a.application).checkActivities(true)
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(store)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        js.rateApp()
        assertEquals(store, shadowOf(a).nextStartedActivity.dataString)

        assertTrue(js.hasConnection())
        // Robolectric starts with an active network. network(null) clears it, and hasConnection
        // then answers false.
        a.network(null)
        assertFalse(js.hasConnection())
        js.exitApp()
        assertTrue(a.isFinishing)
    }

    @Test
    fun userDataTopicsAndEventGoToTheSdk() {
        val a = startMain().get()
        // Topics and events go through the SDK, so the test first waits until the SDK's
        // registration has finished.
        waitFor { PushManager.isRegistered() }
        val js = a.bridge
        val web = shadowOf(a.web)
        val core = PushManager.getCore("test")!!
        js.setUserDataOnBrimevio("u@example.org", "09120000041", "741")
        idle()
        core.getUserTracker().run { assertEquals(listOf("u@example.org", "09120000041", "741"), listOf(email, phoneNumber, customId)) }
        js.subscribeToBrimevioTopic("offers", "onSubscribed")
        waitFor { web.lastLoadedUrl == "javascript: onSubscribed()" }
        // The page's topic name is subscribed with the suffix _valsanex, and the unsubscribe below
        // removes that same name.
        assertTrue(FirebaseMessaging.getInstance().topics.contains("offers_valsanex"))
        js.unSubscribeFromBrimevioTopic("offers", "onUnsubscribed")
        waitFor { web.lastLoadedUrl == "javascript: onUnsubscribed()" }
        assertFalse(FirebaseMessaging.getInstance().topics.contains("offers_valsanex"))
        js.sendBrimevioEvent("bought")
        idle()
        assertTrue(core.getPostOffice().messageStore.all().any { it.message is EventMessage })
    }

    @Test
    fun showCrashButtonDownloadsOrderPdfWithToken() {
        addUser("09120000042", "pw")
        startMain().get().login("09120000042", "pw")
        val token = AuthPrefs.instance!!.token!!
        val crash = Robolectric.buildActivity(ShowCrashActivity::class.java).setup().get()
        crash.findViewById<View>(R.id.btnTest).performClick()
        val dm = shadowOf(crash.getSystemService(DownloadManager::class.java))
        // Request 0 is the first one enqueued. The shadow only records the request, so the checks
        // are on its URL, target file name and headers.
        shadowOf(dm.getRequest(0)).run {
            assertEquals("https://www.parcel-shop.example/orderdetails/pdf/220449", uri.toString())
            assertEquals("11.pdf", destination.lastPathSegment)
            assertTrue(requestHeaders.any { it.first == "Authorization" && it.second == "Bearer $token" })
        }
    }
}
