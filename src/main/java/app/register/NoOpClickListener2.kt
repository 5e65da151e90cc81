package app.register

import android.view.View

object NoOpClickListener2 : View.OnClickListener {
    override fun onClick(v: View?) {

    }
}
