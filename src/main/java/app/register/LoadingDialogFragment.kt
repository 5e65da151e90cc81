/*
 * A loading screen with an optional message. Set message before the view is created, because
 * onViewCreated reads it only once. It makes textMsg visible only when the message is non-blank;
 * otherwise textMsg keeps the visibility from its layout. Back presses are ignored.
 */
package app.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valsanex.app.R

class LoadingDialogFragment : BaseFragment() {
    var message: String? = null
    lateinit var textMsg: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.frag_dialog_loading, container, false)
        textMsg = view.findViewById(R.id.loadingDialog_msg)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!message.isNullOrBlank()) {
            textMsg.text = message
            textMsg.visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        //do nothing
    }

    override fun onResume() {
        super.onResume()
    }
}
