/*
 * Shared setup and helpers for the app's Robolectric tests. They reset process-wide static state,
 * start the back end and the SDK, launch MainActivity and reach into it. Tests begin with
 * startMain (or with freshProcess and startSdk), then use the extension properties to find the
 * shown fragments, the WebView and its page bridge. idle or waitFor lets posted and background
 * work finish before a check. screenTexts only reads the screen and is used to print it.
 */
package com.valsanex.app

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.register.LoadingFragment
import app.register.LoginFragment
import backend.Backend
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertTrue
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import timber.log.Timber
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import app.di.BrimevioInitProvider

/** The texts a person sees on the activity's screen, one view a line: "id: text" (hints for empty fields). */
fun screenTexts(activity: Activity): String {
    val lines = mutableListOf<String>()
    fun walk(v: View) {
        // A hidden view hides its whole subtree, so the walk stops there.
        if (!v.isShown) return
        // Ids made at run time have no resource name and the lookup throws, hence runCatching;
        // such views are then named by their class.
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        if (v is TextView) {
            // TextView covers buttons and EditTexts too. An empty field without a hint gives "[]",
            // which is not blank and is still listed.
            val text = if (v is EditText && v.text.isEmpty()) "[${v.hint ?: ""}]" else v.text.toString()
            if (text.isNotBlank()) lines += "${id ?: v.javaClass.simpleName}: $text"
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return lines.joinToString("\n")
}

/**
 * Each test is a new start of the app's process, but Robolectric keeps static state between tests: drop what a new
 * process would not have (WorkManager's instance, the Timber trees planted by earlier Applications, the snackbar
 * queue of earlier activities). The phone's keystore (its stand-in) is registered as Android does.
 */
fun freshProcess() {
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
    ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
    // Timber keeps its trees in planting order, and all but the most recently planted one are
    // removed.
    Timber.forest().dropLast(1).forEach { Timber.uproot(it) }
    ReflectionHelpers.setStaticField(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null)
    AndroidKeyStoreProvider.install()
}

/** Android creates the manifest's content providers before the app runs; Robolectric doesn't, so tests do it. */
fun startSdk() {
    // Static state is reset before the provider starts the SDK.
    freshProcess()
    Robolectric.setupContentProvider(BrimevioInitProvider::class.java, "com.valsanex.app.brimevioinitprovider")
}

// Helpers the app tests share.

/** Runs the main looper's due work, or [seconds] of its clock (delayed posts, animations). */
fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).run { if (seconds == 0L) idle() else idleFor(Duration.ofSeconds(seconds)) }

/** Runs the main looper until [done] holds: io-thread work (requests) posts its answer to it. */
fun waitFor(ms: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        idle()
        if (done()) return
        // done is checked before the deadline test, so a condition met on the last pass still
        // passes.
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** The back end, the SDK, then MainActivity as the launcher starts it, past its splash. */
fun startMain(): ActivityController<MainActivity> {
    // The back end comes first so the app's first requests find it listening.
    Backend.start()
    startSdk()
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(10) }
}

/** A registered customer of the back end. */
fun addUser(mobile: String, password: String) {
    // Written straight into the user map. The id is "7" plus the number's last three digits, so
    // 09120000042 gets 7042.
    Backend.users[mobile] = Backend.User(mobile, password, "0012345678", "7" + mobile.takeLast(3))
}

val MainActivity.shown: Fragment? get() = supportFragmentManager.findFragmentById(R.id.frag_holder)
val MainActivity.overlay: Fragment? get() = supportFragmentManager.findFragmentById(R.id.frag_holder_overlay)
val MainActivity.web: WebView get() = findViewById(R.id.webView)
/**
 * The page reaches the bridge under the name Android, and the cast fails if another object is
 * registered there.
 */
val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("Android") as WebAppInterface

/** The snackbar's text once it is shown; it is gone when this returns, so the next one shows at once. */
fun Activity.snackbar(): String? {
    idle(1)
    return findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString().also { idle(2) }
}

/** Logs in on the login screen and waits for the loading screen (the site's login page requested). */
fun MainActivity.login(mobile: String, password: String) {
    (shown as LoginFragment).run {
        mobileInput.setText(mobile)
        passwordInput.setText(password)
        submitBtn.performClick()
    }
    // Polls the main looper, so the login answer, posted from another thread, can switch the
    // screen.
    waitFor { shown is LoadingFragment }
}

/** Takes the network away (null) or gives [info] back; returns the one before. */
fun Context.network(info: NetworkInfo?): NetworkInfo? {
    val cm = getSystemService(ConnectivityManager::class.java)
    // The old info is read before the shadow's is replaced, so the caller can restore it later.
    return cm.activeNetworkInfo.also { shadowOf(cm).setActiveNetworkInfo(info) }
}
