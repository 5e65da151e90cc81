/*
 * Retry screen: it shows a message and a button that runs a caller-supplied action. Both message
 * and retryAction must be set before the view is created; if either is null, the button gets no
 * handler. A press swaps the button for a progress bar, and nothing here restores it. Back does
 * nothing on this screen.
 */
package app.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.valsanex.app.R

class TryAgainFragment : BaseFragment() {
    lateinit var messageView: TextView
    lateinit var submitBtn: TextView
    lateinit var progressBar: ProgressBar
    var retryAction: (() -> Unit)? = null
    var message: String? = null

    override fun onResume() {
        super.onResume()
    }

    override fun onResumeHook() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_try_again, container, false)
        messageView = view.findViewById(R.id.tryAgain_msg)
        submitBtn = view.findViewById(R.id.tryAgain_submitBtn)
        progressBar = view.findViewById(R.id.tryAgain_progress)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (retryAction != null && message != null) {
            messageView.text = message!!
            submitBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    progressBar.visibility = View.VISIBLE
                    submitBtn.visibility = View.INVISIBLE
                    // retryAction is read at click time, so an assignment made after onViewCreated
                    // changes what runs.
                    retryAction?.invoke()
                }
            })
        }
    }

    override fun onBackPressed() {
    }
}
