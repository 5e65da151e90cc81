/*
 * Subscribes to the observable with onNext wrapped in SafeConsumer. Errors go to onError if it is
 * given, and otherwise to ErrorReporter under tags.
 */
package app.sdk.core.util.rx

import app.rx.ops.ErrorReporter
import app.rx.ops.SafeConsumer
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

/**
 * Subscribes with [onNext]; an exception it throws goes to [onError], and any error is logged
 * under [tags] when no [onError] is given.
 */
fun <T> Observable<T>.subscribeOnNext(
    vararg tags: String,
    onError: ((Throwable) -> Unit)? = null,
    onNext: (T) -> Unit
): Disposable {
    // The observable's own error signal goes to onError if given, and otherwise to ErrorReporter
    // with the tags.
    val errorConsumer: Consumer<in Throwable> =
        if (onError != null) Consumer { onError(it) } else ErrorReporter(arrayOf(*tags))
    return subscribe(SafeConsumer<T>({ onNext(this) }, onError, arrayOf(*tags)), errorConsumer)
}
