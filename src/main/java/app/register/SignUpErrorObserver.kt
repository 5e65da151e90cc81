package app.register

import app.core.UiHelper
import io.reactivex.functions.Consumer
import timber.log.Timber

class SignUpErrorObserver(
        private val fragment: RegisterFragment
) : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        fragment.loading(false)
        Timber.e(e)
        // a failed or timed-out request tells the user, as a server error does
        fragment.activity?.let { UiHelper.showSnackbar(it, "خطا در سرور، دوباره تلاش کنید") }
    }

}
