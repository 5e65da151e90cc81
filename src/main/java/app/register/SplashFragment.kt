/*
 * Plays a timed intro on the splash layout, then leaves it by logging in with stored credentials
 * or by opening the login screen. onCreateView binds the logo letters and url pieces to lateinit
 * fields. onViewCreated posts two LogoAnimationRunnable instances on the shared main-thread
 * handler: mode 0 at 1000 ms and mode 1 at 5000 ms. Mode 0 drops and slides the P, fades in the
 * url pieces, and its listeners hand off to AnimationStepAction to reveal the other logo letters.
 * createIntroAnimators builds the fade and bounce used for both groups. onDestroyView clears the
 * handler so neither runnable outlives the view.
 */
package app.register

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.OvershootInterpolator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import app.auth.AuthPrefs
import app.core.ActionAnimatorListener
import app.core.FunctionAnimatorListener
import app.core.switchFragment
import com.valsanex.app.MainActivity
import com.valsanex.app.R
import timber.log.Timber

class SplashFragment : BaseFragment() {

    /**
     * Its width is read only when the animation runs, and it sets how far to the right the P
     * starts.
     */
    private lateinit var logoWrapper: View

    private lateinit var logoP: View
    private lateinit var logoO: View
    private lateinit var logoS: View
    private lateinit var logoT: View
    private lateinit var logoE: View
    private lateinit var logoX: View

    /**
     * Url pieces are staggered by their order in the url list built in run, not by their order
     * here.
     */
    private lateinit var urlW1: View
    private lateinit var urlW2: View
    private lateinit var urlW3: View
    private lateinit var urlDot1: View

    private lateinit var urlP: View
    private lateinit var urlO: View
    private lateinit var urlS: View
    private lateinit var urlT: View
    private lateinit var urlE: View
    private lateinit var urlX: View

    private lateinit var urlDot2: View

    private lateinit var urlI: View
    private lateinit var urlR: View

    /** Runs the intro animation and the navigation; both are removed with the view. */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Every view must be bound here before a posted runnable reads these lateinit fields;
        // reading an unbound one throws UninitializedPropertyAccessException.
        val v = inflater.inflate(R.layout.splash_screen2, container, false)

        logoWrapper = v.findViewById(R.id.splash2_logo_wrapper)

        logoP = v.findViewById(R.id.splash2_logo_p)
        logoO = v.findViewById(R.id.splash2_logo_o)
        logoS = v.findViewById(R.id.splash2_logo_s)
        logoT = v.findViewById(R.id.splash2_logo_t)
        logoE = v.findViewById(R.id.splash2_logo_e)
        logoX = v.findViewById(R.id.splash2_logo_x)

        urlW1 = v.findViewById(R.id.splash2_url_w1)
        urlW2 = v.findViewById(R.id.splash2_url_w2)
        urlW3 = v.findViewById(R.id.splash2_url_w3)
        urlDot1 = v.findViewById(R.id.splash2_url_dot1)

        urlP = v.findViewById(R.id.splash2_url_p)
        urlO = v.findViewById(R.id.splash2_url_o)
        urlS = v.findViewById(R.id.splash2_url_s)
        urlT = v.findViewById(R.id.splash2_url_t)
        urlE = v.findViewById(R.id.splash2_url_e)
        urlX = v.findViewById(R.id.splash2_url_x)

        urlDot2 = v.findViewById(R.id.splash2_url_dot2)

        urlI = v.findViewById(R.id.splash2_url_i)
        urlR = v.findViewById(R.id.splash2_url_r)

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both runnables are posted on a main-thread handler. The animation starts at 1000 ms,
        // after layout, so logoWrapper has a width. Navigation follows at 5000 ms. Both are
        // removed when the view goes, so they never run on a detached fragment.
        handler.postDelayed(LogoAnimationRunnable(0, this), 1000)
        handler.postDelayed(LogoAnimationRunnable(1, this), 5000)
    }

    override fun onDestroyView() {
        // Passing null removes every pending callback and message on this handler, covering both
        // modes in a single call.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Mode 0 runs the intro animations and mode 1 navigates away.
     */
    private class LogoAnimationRunnable(private val mode: Int, private val fragment: SplashFragment) : Runnable {

        override fun run() {
            when (mode) {
                0 -> {
                    try {
                        // Integer half of the wrapper width. A 600 px wrapper gives 300, so the P
                        // starts 300 px right at twice its size, then slides and shrinks to its
                        // laid-out place.
                        val brandMaxTransX = fragment.logoWrapper.width / 2
                        val brandInitScale = 2F
                        val logoPTransX = brandMaxTransX.toFloat()
                        fragment.logoP.translationX = logoPTransX
                        val logoPScale = brandInitScale
                        fragment.logoP.scaleX = logoPScale
                        fragment.logoP.scaleY = logoPScale

                        val set = AnimatorSet()

                        // The P drops from 1500 px above its place; the overshoot carries it
                        // briefly past rest before it settles.
                        val inAnim = ObjectAnimator.ofFloat(fragment.logoP, "translationY", -1500F, 0F).apply {
                            interpolator = OvershootInterpolator()
                            duration = 700
                            addListener(FunctionAnimatorListener(AnimationStepAction(0, fragment)))
                        }

                        val inScaleAnimX = ObjectAnimator.ofFloat(fragment.logoP, "ScaleX", brandInitScale, 1F).apply {
                            interpolator = FastOutSlowInInterpolator()
                            duration = 1000
                        }
                        val inScaleAnimY = ObjectAnimator.ofFloat(fragment.logoP, "ScaleY", brandInitScale, 1F).apply {
                            interpolator = FastOutSlowInInterpolator()
                            duration = 1000
                        }

                        val transXAnim = ObjectAnimator.ofFloat(fragment.logoP, "translationX", logoPTransX, 0F).apply {
                            interpolator = FastOutSlowInInterpolator()
                            duration = 1000
                            addListener(ActionAnimatorListener(AnimationStepAction(1, fragment)))
                        }

                        // The 700 ms drop runs first. Then the slide and both scales run together
                        // for 1000 ms, so the P settles about 1700 ms after this runnable starts.
                        // The listener on transXAnim then runs step 1.
                        set.run {
                            play(transXAnim).with(inScaleAnimX).with(inScaleAnimY)
                                .after(inAnim)
                        }

                        set.start()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }

                    // Url animation
                    try {
                        val set = AnimatorSet()

                        val urlViews = with(fragment) {
                            listOf(
                                urlW1, urlW2, urlW3, urlDot1,
                                urlP, urlO, urlS, urlT, urlE, urlX,
                                urlDot2,
                                urlI, urlR
                            )
                        }

                        // Each url piece starts 50 ms after the one before it. Index 0 starts at
                        // 2000 ms and the 13th at 2600 ms, so all end by 3400 ms. That is about
                        // 4400 ms after the view was created, before navigation at 5000 ms.
                        val animationStartDelay = 2000
                        val animationStartDelayDiff = 50

                        // indexOf gives the piece's position in the list. All animators start at
                        // once with set.start(), and their own start delays space them apart.
                        urlViews.forEach {
                            val (aInAlpha, aInScaleX, aInScaleY) = fragment.createIntroAnimators(
                                it,
                                (animationStartDelay +
                                        (urlViews.indexOf(it) * animationStartDelayDiff)).toLong()
                            )
                            set.play(aInAlpha).with(aInScaleX).with(aInScaleY)
                        }

                        set.start()
                    } catch (e: Exception) {
                        Timber.e(e)
                    }
                }

                1 -> {
                    // Nothing here catches this exception, so uninitialised prefs throw on the
                    // main thread.
                    val prefs = AuthPrefs.instance
                        ?: throw IllegalStateException("you should call method init on Prefs first")

                    val authData = prefs.authData
                    val username = authData?.username
                    val password = authData?.password

                    // Direct login needs both stored fields. A missing auth record, or either
                    // field being null, opens the login screen instead.
                    if (username != null && password != null) {
                        (fragment.activity!! as MainActivity)
                            .loginWithCredentials(username, password)
                    } else {
                        fragment.activity!!.switchFragment(LoginFragment())
                    }
                }
            }
        }
    }

    /**
     * Step 0 shows the P as its drop starts; step 1, once the P is back in place, fades in the
     * other logo letters one after another.
     */
    private class AnimationStepAction(private val step: Int, private val fragment: SplashFragment) : () -> Unit {
        override fun invoke() = with(fragment) {
            if (step == 0) {
                logoP.visibility = View.VISIBLE
            } else {
                val set = AnimatorSet()
                // Letters follow in 50 ms steps after the P settles: O at 0 ms and X at 200 ms.
                listOf(logoO, logoS, logoT, logoE, logoX).forEachIndexed { i, letter ->
                    val (alpha, scaleX, scaleY) = createIntroAnimators(letter, i * 50L)
                    set.play(alpha).with(scaleX).with(scaleY)
                }
                set.start()
            }
        }
    }

    /**
     * Builds three animators that share one start delay: an 800 ms fade from 0 to 1, and bouncing
     * scales from 0.3 to 1 on each axis. Callers play the three together. Only the fade carries
     * the listener whose lambda makes the view visible.
     */
    private fun createIntroAnimators(
        view: View, delay: Long
    ): Triple<ObjectAnimator, ObjectAnimator, ObjectAnimator> {
        return Triple(
            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).apply {
                interpolator = FastOutSlowInInterpolator()
                duration = 800
                startDelay = delay
                addListener(FunctionAnimatorListener({ view.visibility = View.VISIBLE }))
            },

            ObjectAnimator.ofFloat(view, "scaleX", 0.3f, 1f).apply {
                interpolator = BounceInterpolator()
                duration = 800
                startDelay = delay
            },

            ObjectAnimator.ofFloat(view, "scaleY", 0.3f, 1f).apply {
                interpolator = BounceInterpolator()
                duration = 800
                startDelay = delay
            }
        )
    }

    /**
     * The override is left empty, so this fragment adds no back handling while the splash runs.
     */
    override fun onBackPressed() {
        // do nothing
    }

    override fun onResumeHook() {
    }

}
