/*
 * Fetches notification images with OkHttp into a folder under the app's cache directory, naming
 * each file by the MD5 hex of its URL so one URL always maps to one file. downloadImage and
 * prefetchImage both go through download, which writes a .part file and then renames it;
 * getCachedImage only reads. A file that does not decode is deleted in downloadImage, so a later
 * call fetches it again.
 */
package co.brimevio.plus.notification.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import shared.ext.common.helpers.toHex
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Downloads notification images over HTTP into a cache directory (one file per URL), so an image
 * prefetched while building is read from disk when it is shown later.
 */
class ImageDownloader(context: Context) {
    /**
     * Not created here; download's mkdirs creates it before the first write.
     */
    private val cacheDir = File(context.cacheDir, "brimevio_notif_images")
    /**
     * One client serves every call: 15 s to connect and 30 s between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The image at [url], from the cache or downloaded; throws when it can't be had or decoded. */
    fun downloadImage(url: String?): Bitmap {
        // A null or blank url fails with IllegalArgumentException before any file is touched.
        require(!url.isNullOrBlank()) { "Image url is empty" }
        val file = cachedFile(url)
        // An existing file is used as it is, with no expiry or revalidation.
        if (!file.exists()) download(url, file)
        return BitmapFactory.decodeFile(file.path)
            ?: throw IOException("Downloaded file of $url is not an image").also { file.delete() }
    }

    /** Fetches [url] into the cache unless it is there already. */
    fun prefetchImage(url: String) {
        val file = cachedFile(url)
        if (!file.exists()) download(url, file)
    }

    /** The cached image of [url], or null when it was not fetched (or is no image). */
    fun getCachedImage(url: String): Bitmap? =
        cachedFile(url).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }

    private fun cachedFile(url: String): File {
        // The 16 MD5 bytes become a 32-character hex name, so any URL gives a plain file name
        // whatever characters the URL holds.
        val digest = MessageDigest.getInstance("MD5").digest(url.toByteArray())
        return File(cacheDir, digest.toHex())
    }

    private fun download(url: String, target: File) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body()
            // A non-2xx status or a missing body throws before anything is written, so nothing
            // gets cached.
            if (!response.isSuccessful || body == null) {
                throw IOException("Downloading $url failed with HTTP ${response.code()}")
            }
            cacheDir.mkdirs()
            // Written to a temporary file first, so a broken download never looks cached.
            val temp = File(cacheDir, target.name + ".part")
            temp.outputStream().use { out -> body.byteStream().copyTo(out) }
            // renameTo reports failure by returning false rather than throwing, so that case is
            // turned into an IOException here.
            if (!temp.renameTo(target)) throw IOException("Could not store image of $url")
        }
    }
}
