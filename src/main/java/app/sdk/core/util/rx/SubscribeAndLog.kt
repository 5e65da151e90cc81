package app.sdk.core.util.rx

import app.logging.Logger
import io.reactivex.Completable
import io.reactivex.disposables.Disposable

/** Runs [onComplete] when done; an error is logged instead of reaching RxJava's error handler. */
fun Completable.subscribeAndLog(onComplete: () -> Unit = {}): Disposable =
        subscribe(onComplete) { Logger.errorThrowableOnly("Rx", it) }
