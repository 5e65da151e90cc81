package app.core

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** Runs [onStart] when the animation starts (after any start delay). */
class FunctionAnimatorListener(private val onStart: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator) = onStart()
}

/** Runs [onEnd] when the animation ends. */
class ActionAnimatorListener(private val onEnd: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = onEnd()
}

/** Shows [frag] through [UiHelper.switchFragment]. */
fun FragmentActivity.switchFragment(frag: Fragment) = UiHelper.switchFragment(this, frag)
