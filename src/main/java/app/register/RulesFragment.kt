/*
 * Shows the terms overlay: it loads rules HTML from the server, renders it, and closes the overlay
 * when continue is pressed with the agree box ticked. The checkbox listener only recolours the
 * continue button; the click handler reads isChecked again itself. Loading starts in
 * onViewCreated, after onCreateView has bound every view the subscriber touches, and the
 * subscription joins the base class's disposables. Back switches to LoginFragment rather than
 * closing the overlay.
 */
package app.register

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import app.auth.ClientHolder
import app.auth.RulesSource
import app.core.UiHelper
import com.valsanex.app.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

class RulesFragment : BaseFragment() {

    lateinit var contentView: TextView
    lateinit var continueBtn: TextView
    lateinit var agreeCheckBox: CheckBox
    lateinit var progressView: View
    lateinit var wrapperView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view.
        val view = inflater.inflate(R.layout.frag_rules, container, false)
        contentView = view.findViewById(R.id.rules_content)
        wrapperView = view.findViewById(R.id.rules_wrapper)
        continueBtn = view.findViewById(R.id.rules_goBackBtn)
        agreeCheckBox = view.findViewById(R.id.rules_agree_checkbox)
        progressView = view.findViewById(R.id.rules_progress)
        // The grey background only marks the button as not ready; the button still receives
        // clicks.
        agreeCheckBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                continueBtn.setBackgroundResource(R.drawable.bg_btn)
            } else {
                continueBtn.setBackgroundResource(R.drawable.bg_btn_grey)
            }
        }

        continueBtn.setOnClickListener {
            if (agreeCheckBox.isChecked) {
                // The overlay is dismissed by hiding the holder view and removing the fragment
                // inside it; the removal is skipped when the holder has no fragment.
                activity!!.findViewById<View>(R.id.frag_holder_overlay)
                        .visibility = View.GONE
                val f = activity!!.supportFragmentManager.findFragmentById(R.id
                        .frag_holder_overlay)
                if (f != null) {
                    activity!!.supportFragmentManager
                            .beginTransaction()
                            .remove(f)
                            .commit()
                }
            } else {
                Toast.makeText(activity!!,
                        "برای ادامه نیاز است با قوانین موافقت کنید",
                        Toast.LENGTH_LONG).show()
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onResumeHook() {
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Fails before anything is subscribed if no client has been set up.
        if (ClientHolder.instance == null) {
            throw IllegalStateException("should init Server first")
        }
        // startWith puts the marker string ahead of the server reply, so the first item reaching
        // the subscriber shows the spinner. The 15 second timeout covers only the request, because
        // it is applied before startWith.
        disposables.add(Single.create(RulesSource).toObservable()
                .timeout(15L, TimeUnit.SECONDS)
                .startWith("progress")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer {
                            if (it == "progress") {
                                wrapperView.visibility = View.GONE
                                progressView.visibility = View.VISIBLE
                            } else {
                                // FROM_HTML_MODE_COMPACT needs API 24 (N). Older devices use the
                                // one-argument form, which is why the deprecation warning is
                                // suppressed.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    contentView.text = Html.fromHtml(it,
                                            Html.FROM_HTML_MODE_COMPACT)
                                } else {
                                    contentView.text = Html.fromHtml(it)
                                }
                                // The wrapper is revealed only after the text is set, so the user
                                // never sees it empty.
                                wrapperView.visibility = View.VISIBLE
                                progressView.visibility = View.GONE
                            }
                        },
                        Consumer {
                            Timber.e(it)
                            // A failed or timed-out request shows the server error in place of the
                            // rules, and the spinner goes.
                            contentView.text = "خطا در سرور، دوباره تلاش کنید"
                            wrapperView.visibility = View.VISIBLE
                            progressView.visibility = View.GONE
                        }
                ))
    }

    override fun onBackPressed() {
        UiHelper.switchFragment(activity!!, LoginFragment())
    }

}
