/*
 * Turns a content provider into a start-up hook: onCreate hands the context to the subclass's
 * initialize, and every data operation does nothing and returns null or zero.
 */
package c.a.a.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * The base class for initialization content providers.
 */
abstract class BaseInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // If context is null, initialize is skipped, yet onCreate still reports success.
        context?.let {
            initialize(it)
        }
        return true
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int
            = 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    abstract fun initialize(context: Context)
}
