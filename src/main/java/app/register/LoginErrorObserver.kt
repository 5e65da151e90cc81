package app.register

import io.reactivex.functions.Consumer
import timber.log.Timber

class LoginErrorObserver(private val fragment: LoginFragment) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        fragment.showLoading(false)
        Timber.e(throwable)
    }
}
