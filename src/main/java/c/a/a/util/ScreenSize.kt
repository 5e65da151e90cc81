/*
 * Reports the display size in pixels from the context's display metrics, with width as x and
 * height as y.
 */
package c.a.a.util

import android.content.Context
import android.graphics.Point

class ScreenSize(private val context: Context) {

    fun getDisplaySize(): Point  {
        val point = Point()
        val displayMetrics = context.resources.displayMetrics
        point.set(displayMetrics.widthPixels, displayMetrics.heightPixels)

        return point
    }

}
