/*
 * Shared OnClickListener whose onClick ignores every click.
 */
package app.register

import android.view.View

object NoOpClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        //do nothing
    }
}
