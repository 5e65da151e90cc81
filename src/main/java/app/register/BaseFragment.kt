/*
 * Gives every fragment in this package a CompositeDisposable that is disposed in onDestroy,
 * applies the "fa" locale to the default and to the attaching context's resources, and adds
 * back-press and resume hooks for subclasses.
 */
package app.register

import android.content.Context
import android.content.res.Configuration
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale

/**
 * Base fragment with shared lifecycle hooks.
 */
abstract class BaseFragment : Fragment() {
    /**
     * Subclasses add their Rx subscriptions here so that onDestroy disposes all of them at once.
     */
    val disposables = CompositeDisposable()

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs after super.onResume, so a subclass that overrides onResume and calls super still
        // gets the hook.
        onResumeHook()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val locale = Locale("fa")
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        context.resources.updateConfiguration(
            config,
            context.resources.displayMetrics
        )
    }

    abstract fun onBackPressed()

    open fun onResumeHook() {}
}
