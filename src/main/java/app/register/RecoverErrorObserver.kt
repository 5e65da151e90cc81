package app.register

import io.reactivex.functions.Consumer
import timber.log.Timber

class RecoverErrorObserver(private val fragment: ForgotPasswordFragment) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        fragment.showLoading(false)
        Timber.e(throwable)
    }
}
