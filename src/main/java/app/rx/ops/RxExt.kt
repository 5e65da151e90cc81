package app.rx.ops

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/** Subscribes with the three callbacks; a missing one does nothing. */
fun <T> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = UnitFunction1,
    onComplete: () -> Unit = UnitFunction0,
    onNext: (T) -> Unit = UnitFunction1
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })
