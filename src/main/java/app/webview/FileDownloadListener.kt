/*
 * Starts WebView downloads through the system DownloadManager and saves them in the public
 * Downloads folder. Each download first clears the fragment holder and then needs
 * WRITE_EXTERNAL_STORAGE. Without it, the user gets either a dialog leading to the app's settings
 * page or the permission request, and nothing is queued. With it, the file name comes from the
 * url's last segment, from a fixed order name for pdf links, or from a server lookup through
 * FileNameSource. baseName reduces each chosen name to a bare file name, and every queued request
 * carries the WebView's cookies for the url.
 */
package app.webview

import android.Manifest.permission
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.auth.ClientHolder
import app.auth.FileNameSource
import app.core.UiHelper
import app.util.RandomStrings
import com.valsanex.app.MainActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class FileDownloadListener(private val activity: MainActivity) : DownloadListener {
    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        UiHelper.clearFragment(activity)
        // Nothing here keeps the url, so after permission is granted the page must start the
        // download again.
        if (ContextCompat.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after the user has denied the request once; the dialog
            // then only offers the settings screen and requests nothing itself.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                val builder = AlertDialog.Builder(activity)
                builder.setMessage("\u0627\u067e\u0644\u06cc\u06a9\u06cc\u0634\u0646 \u0628\u0631\u0627\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u0646\u06cc\u0627\u0632 \u0628\u0647 \u0627\u062c\u0627\u0632\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u062f\u0633\u062a\u06af\u0627\u0647 \u062f\u0627\u0631\u062f. \u0644\u0637\u0641\u0627 \u0628\u0647 \u0635\u0641\u062d\u0647 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a \u0631\u0641\u062a\u0647 \u0648 \u0627\u06cc\u0646 \u0627\u062c\u0627\u0632\u0647 \u0631\u0627 \u0635\u0627\u062f\u0631 \u06a9\u0646\u06cc\u062f")
                    .setTitle("\u062a\u0648\u062c\u0647!")
                    .setPositiveButton(
                        "\u0628\u0631\u0648 \u0628\u0647 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a"
                    ) { dialog, which ->
                        dialog.dismiss()
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // The package Uri opens the details page for this app.
                        intent.data = Uri.fromParts("package", activity.packageName, null)
                        activity.startActivity(intent)
                    }
                val dialog = builder.create()
                dialog.show()
            } else {
                //just request the permission
                ActivityCompat.requestPermissions(
                    activity, arrayOf(permission.WRITE_EXTERNAL_STORAGE),
                    activity.permissionRequestCode
                )
            }
        } else {
            val segments = url.split("/")
            var file: String? = ""
            // A last segment with a dot is taken as a file name: .../files/report.xlsx saves as
            // report.xlsx, while .../invoice/pdf/1234 has no dot and goes to the pdf check.
            if (!segments.last().contains('.')) {
                // The whole url is searched for pdf, host and query included, so a link with those
                // letters anywhere takes this branch.
                if (
                    url.contains("pdf")
                ) {
                    val oid = segments.last()
                    // A numeric last segment becomes the order number: .../pdf/1234 gives
                    // order_1234.pdf, while .../pdf/latest gives order.pdf.
                    file = if (oid.toLongOrNull() != null) {
                        "order_${oid}.pdf"
                    } else {
                        "order.pdf"
                    }
                    val request = DownloadManager.Request(Uri.parse(url))
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    val cookieManager = CookieManager.getInstance()
                    val cookie = cookieManager.getCookie(url)
                    // DownloadManager does not share WebView cookies, so the WebView's cookies for
                    // the download's own address are sent to keep the same session.
                    request.addRequestHeader("Cookie", cookie)

                    request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        file ?: RandomStrings.generate()
                    )
                    val dm =
                        activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    // Enqueueing returns at once; the system does the transfer and shows a
                    // notification that stays after the download completes.
                    dm.enqueue(request)
                    Toast.makeText(
                        activity.getApplicationContext(), "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f : " + file,
                        Toast.LENGTH_LONG
                    ).show()

                } else {
                    // Throws inside this listener, before any request is made, if ClientHolder has
                    // not been initialised.
                    val server = ClientHolder.instance
                        ?: throw IllegalStateException("should init Server first")
                    // After 15 seconds the lookup times out; then nothing downloads and a toast
                    // tells the user.
                    activity.disposables.add(
                        Single.create(FileNameSource(server, url))
                            .timeout(15L, TimeUnit.SECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ originalName: String? ->
                                file = baseName(originalName)
                                // The lookup runs on the io scheduler and this callback on the
                                // main thread, so the DownloadManager and toast calls here run on
                                // the UI thread. A null or blank name queues nothing and shows no
                                // message.
                                if (!originalName.isNullOrBlank()) {
                                    val request = DownloadManager.Request(Uri.parse(url))
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                    val cookieManager = CookieManager.getInstance()
                                    val cookie = cookieManager.getCookie(url)
                                    request.addRequestHeader("Cookie", cookie)

                                    request.setDestinationInExternalPublicDir(
                                        Environment.DIRECTORY_DOWNLOADS,
                                        file ?: RandomStrings.generate()
                                    )
                                    val dm =
                                        activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                    dm.enqueue(request)
                                    Toast.makeText(
                                        activity.getApplicationContext(), "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f : " + file,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }, {
                                // Reached on the 15-second timeout or on any error from
                                // FileNameSource; no download is queued.
                                Toast.makeText(
                                    activity.getApplicationContext(), "\u062e\u0637\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631\u060c \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f",
                                    Toast.LENGTH_LONG
                                ).show()
                            })
                    )
                }
            } else {
                //name is ok
                file = baseName(segments.last())
                // If baseName rejects the segment, as with a url ending in /.., the destination
                // falls back to a RandomStrings name.
                val request = DownloadManager.Request(Uri.parse(url))
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                val cookieManager = CookieManager.getInstance()
                val cookie = cookieManager.getCookie(url)
                request.addRequestHeader("Cookie", cookie)

                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    file ?: RandomStrings.generate()
                )
                val dm =
                    activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(
                    activity.getApplicationContext(), "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f : " + file,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Keeps only the trimmed text after the last slash or backslash, so only a bare name reaches
     * setDestinationInExternalPublicDir: dir/sub\a.pdf gives a.pdf. An empty result, . or .. gives
     * null, which each caller replaces with a random name.
     */
    private fun baseName(name: String?): String? {
        val base = name?.substringAfterLast('/')?.substringAfterLast('\\')?.trim()
        return if (base.isNullOrEmpty() || base == "." || base == "..") null else base
    }
}
