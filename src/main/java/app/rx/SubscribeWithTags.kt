/*
 * Subscribes a Maybe with error logging built in: onNext receives the value, and onComplete runs
 * when the Maybe completes empty.
 */
package app.rx

import app.logging.Logger
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable

/**
 * Subscribes with [onNext] and [onComplete]; an error is logged to the SDK logger under [tags]
 * (default "Rx") instead of reaching RxJava's global error handler.
 */
fun <T> Maybe<T>.subscribeWithTags(
        vararg tags: String,
        onComplete: () -> Unit = {},
        onNext: (T) -> Unit = {}
): Disposable = subscribe(onNext, { e ->
    Logger.log(Logger.newErrorEntry().apply {
        // With no tags given, the entry is tagged Rx.
        if (tags.isEmpty()) addTags("Rx") else addTags(*tags)
        setMessage(e.message ?: "")
        setThrowable(e)
    })
}, onComplete)
