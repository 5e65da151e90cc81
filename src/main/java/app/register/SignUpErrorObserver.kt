package app.register

import io.reactivex.functions.Consumer
import timber.log.Timber

class SignUpErrorObserver(
        private val fragment: RegisterFragment
) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        fragment.loading(false)
        Timber.e(e)
    }

}
