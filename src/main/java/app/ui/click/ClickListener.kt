/*
 * Adapts a plain Kotlin lambda to View.OnClickListener and ignores which view was clicked.
 */
package app.ui.click

import android.view.View

internal class ClickListener(private val buttonOnClick: () -> Unit): View.OnClickListener {
    override fun onClick(v: View?) {
        buttonOnClick()
    }
}
