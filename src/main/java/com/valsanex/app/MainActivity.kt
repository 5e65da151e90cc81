/*
 * Activity that hosts the app's WebView and fragment screens. onCreate sets up the stored prefs,
 * the HTTP client holder, the splash fragment, WebView settings, clients and the JS bridge, then
 * subscribes BrimevioRegistrationListener to push registration. Back presses go first to the
 * visible overlay and main-holder fragments, then to WebView history. Payment links arriving in
 * onNewIntent reach the page as a JavaScript callback. File picks come back through
 * onActivityResult into fileChooserCallback. attachBaseContext forces the Persian locale on the
 * whole activity.
 */
package com.valsanex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebSettings
import app.webview.AppWebViewClient
import app.webview.FileChooserClient
import app.webview.FileDownloadListener
import app.webview.JsCallbacks
import app.webview.NavigateBackRunnable
import app.auth.AuthPrefs
import app.auth.ClientHolder
import app.core.UiHelper
import app.register.BaseFragment
import app.register.LoadingDialogFragment
import app.register.LoadingFragment
import app.register.RulesFragment
import app.register.SplashFragment
import app.topic.CallbackAction
import app.topic.PushManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable
import timber.log.Timber
import java.util.Locale

class MainActivity : AppCompatActivity() {
    val disposables = CompositeDisposable()
    /**
     * Looks the view up on every access, so it only works after setContentView in onCreate.
     */
    private val webView get() = findViewById<WebView>(R.id.webView)

    /**
     * For this request code the result is swallowed and neither handled nor passed to super; other
     * codes go to super.
     */
    val permissionRequestCode = 123

    lateinit var jsCallbacks: JsCallbacks

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != permissionRequestCode) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
    }
    /**
     * Pending page file-input callback; onActivityResult answers it at most once and then clears
     * it.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    val fileChooserRequestCode = 121;
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d(data?.dataString?:"ONACTIVITY RESULT data as null")
            if (requestCode == fileChooserRequestCode) {
                if (fileChooserCallback == null || intent == null) return

                // A cancelled or empty pick answers null, so the page's file input works again.
                fileChooserCallback?.onReceiveValue(data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) })
                // Cleared so a later result cannot answer the same callback twice.
                fileChooserCallback = null
            } else{
                Timber.d(data?.dataString?:"data as null")
        }
        // Runs for every request code, including the file chooser's.
        super.onActivityResult(requestCode, resultCode, data)

    }


    fun loginWithCredentials(username: String, password: String) {
        // Uri.encode percent-encodes each value, so for example a&b becomes a%26b and cannot split
        // the query.
        webView.loadUrl("https://parcel-shop.example/ApLogin?username=${Uri.encode(username)}&password=${Uri.encode(password)}")
    }

    /**
     * Always use the Persian locale.
     */
    override fun attachBaseContext(newBase: Context?) {
        val locale = Locale("fa")
        Locale.setDefault(locale)
        // A fresh Configuration carries only the locale, and createConfigurationContext lays it
        // over the base context's settings.
        val config = Configuration()
        config.setLocale(locale)
        super.attachBaseContext(newBase?.createConfigurationContext(config))
    }

    /**
     * Serve assets from the current resources.
     */
    override fun getAssets(): AssetManager {
        return resources.assets
    }

    override fun onNewIntent(intent: Intent?) {
        intent?.dataString?.let {
            // Only payment links go to the page; any other data string is ignored here.
            if (it.contains("parcelshop://payment")) {
                // The whole data string goes in as one escaped JavaScript string argument.
                val result = "javascript: JavaScriptCallbacks.onPaymentResult(${toJsStringLiteral(it)})"
                Timber.d("calling javascript callback on payment")
                webView.loadUrl(result)
            }
        }
        super.onNewIntent(intent)
    }

    private fun toJsStringLiteral(value: String): String {
        val sb = StringBuilder("'")
        for (c in value) {
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9') {
                sb.append(c)
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", c.toInt()))
            }
        }
        return sb.append('\'').toString()
    }

    override fun onResume() {
        Timber.d("ONRESUME")
        super.onResume()
    }

    fun goBackWebView() {
        // post queues the runnable for a later UI-thread turn, while goBack below runs at once.
        jsCallbacks.webView.post(NavigateBackRunnable(jsCallbacks))
        webView.goBack()
}

    override fun onBackPressed() {
        // The main holder fragment is checked before the overlay, except for a visible
        // RulesFragment.
        val thisFragment = supportFragmentManager.findFragmentById(R.id.frag_holder)
        // only a shown overlay takes the back press: rules left behind a closed register screen don't
        val fragment = supportFragmentManager.findFragmentById(R.id.frag_holder_overlay)?.takeIf { findViewById<View>(R.id.frag_holder_overlay).visibility == View.VISIBLE }
        // handle back press in rules fragment
        if(fragment is RulesFragment){
            fragment.onBackPressed()
        }
        // handle back press if LoadingFragment is opened
        else if(thisFragment is LoadingFragment){
            // The web history steps back only when it can, but the fragments are cleared either
            // way.
            if (webView.canGoBack())
                goBackWebView()
            UiHelper.clearFragment(this)
        }
        // handle back press in other fragments
        else if (thisFragment != null) {
            // Any other main-holder fragment must be a BaseFragment; the cast throws
            // ClassCastException otherwise.
            thisFragment as BaseFragment
            thisFragment.onBackPressed()
        }
        // handle back press in loading dialog
        else if(fragment is LoadingDialogFragment){
            if (webView.canGoBack())
                goBackWebView()
            UiHelper.clearFragment(this)
        }
        // handle back press in other overlay fragments
        else if(fragment != null) {
            // The same BaseFragment rule holds for a visible overlay fragment.
            fragment as BaseFragment
            fragment.onBackPressed()
        }
        // handle back press in web
        else if (webView.url == "https://www.parcel-shop.example/Index" || webView.url == "https://parcel-shop.example/Index") {
            // On the index page, with or without www, back sends the app to the background instead
            // of stepping back through history.
            moveTaskToBack(true)
        } else if (webView.canGoBack()) {
            goBackWebView()
        } else {
            moveTaskToBack(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("ON_CREATE")
        Timber.d("INTIALIZED BRIMEVIO " + PushManager.isInitialized())
        Timber.d("REGISTERED BRIMEVIO " + PushManager.isRegistered())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // initialize all the things we need
        App.typeface = Typeface.createFromAsset(assets, "irsans.ttf")
        // Must come before the subscription at the end of onCreate, because
        // BrimevioRegistrationListener throws while AuthPrefs.instance is null.
        AuthPrefs.instance = AuthPrefs(getSharedPreferences("APP_SHARED_PREFS_POSTEX", Context.MODE_PRIVATE))

        val httpClient = UiHelper.createHttpClient()
        ClientHolder.instance = ClientHolder(httpClient)
        // The splash fragment fills the main holder first, so back presses go to it rather than to
        // the WebView.
        UiHelper.switchFragment(this, SplashFragment())

        // initialize the javascript interface
        jsCallbacks = JsCallbacks(webView)
        val callback = AppWebViewClient(this)
        webView.webViewClient = callback
        webView.webChromeClient = FileChooserClient(this)
        // The WebView app cache (setAppCacheEnabled / setAppCachePath) is gone from API 33; the
        // HTTP cache below serves instead.
        webView.settings.allowFileAccess = true
        // JavaScript must be on for the Android bridge and the payment callback to run.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = false
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.setDownloadListener(FileDownloadListener(this))
        // The hardware layer is used on KitKat and later, and software rendering below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // The page's scripts reach WebAppInterface under the name Android.
        webView.addJavascriptInterface(WebAppInterface(this@MainActivity), "Android")
        // Every step of the chain is nullable, so if any one is null nothing subscribes and the
        // registration listener never runs; each onCreate adds one more subscription.
        PushManager.getCore("Setting Brimevio registration listener failed")?.getLifecycle()?.waitForRegistration()?.subscribe(CallbackAction(BrimevioRegistrationListener))
    }

}
