package app.sdk.core.utils.extensions

import app.rx.ops.ErrorReporter
import app.rx.ops.Function0RunAction
import app.rx.ops.UnitFunction0
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

/** Subscribes and logs an error under [tags]. */
fun Completable.subscribeLogged(vararg tags: String): Disposable =
    subscribe(Function0RunAction(UnitFunction0), ErrorReporter(arrayOf(*tags)))

/** Returns [value], or throws NullPointerException with [message] when it is null. */
fun <T> ensureNotNull(value: T?, message: String): T = value ?: throw NullPointerException(message)
