/*
 * Activity with a single button that downloads an order PDF through the system DownloadManager.
 * onCreate first rebuilds the AuthPrefs and ClientHolder singletons itself, so the click handler
 * works even if MainActivity never ran. On click it builds a request that carries the stored token
 * as a bearer header, shows a completion notification and saves to the public Downloads folder
 * under a fixed file name. It then hands the request to the system service.
 */
package com.valsanex.app

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import app.auth.AuthPrefs
import app.auth.ClientHolder
import app.core.UiHelper
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class ShowCrashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_show_crash)

        // Uses the same prefs file name as MainActivity, so both read the same stored token.
        AuthPrefs.instance = AuthPrefs(getSharedPreferences("APP_SHARED_PREFS_POSTEX", Context.MODE_PRIVATE))

        val httpClient = UiHelper.createHttpClient()
        ClientHolder.instance = ClientHolder(httpClient)

        findViewById<View>(R.id.btnTest).setOnClickListener {
            val request: DownloadManager.Request = DownloadManager.Request(
                Uri.parse("https://www.parcel-shop.example/orderdetails/pdf/220449")
            )
            // The throw cannot happen here, because onCreate assigned the instance before the
            // listener was set.
            val prefs = AuthPrefs.instance
                ?: throw IllegalStateException("you should call method init on Prefs first")
            val token = prefs.token
            request.addRequestHeader("Authorization", "Bearer $token")
            // The notification stays visible while the download runs and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "11.pdf"
            )
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            // The download runs in the system service; the id that enqueue returns is not kept.
            manager.enqueue(request)
        }
    }
}
