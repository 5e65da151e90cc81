/*
 * Gathers values under a key and hands them to the callback as one list once calls stop for the
 * delay. The first call registers a subject and an empty list in Debouncer, with a
 * ValuesFlushListener subscribed to the debounced stream.
 */
package c.a.a.util

import app.config.RxSchedulers
import app.sdk.core.util.rx.subscribeOnNext
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Handles the actual debouncing logic
 */
internal class DebouncedValueCall<T>(
    val key: String,
    val delay: Long,
    val unit: TimeUnit,
    val callback: (List<T>) -> Unit,
    val value: T
) : () -> Unit {
    override fun invoke() {
        if (!Debouncer.subjects.containsKey(key)) {
            val subject = PublishSubject.create<Boolean>()
            Debouncer.subjects[key] = subject
            Debouncer.pendingValues[key] = mutableListOf()
            subject.debounce(delay, unit, RxSchedulers.cpuThread())
                .subscribeOnNext(onNext = ValuesFlushListener(this, subject))
        }

        Debouncer.subjects[key]?.onNext(true)
        // For example, values 1, 2 and 3 sent within the delay reach the first call's callback as
        // [1, 2, 3].
        Debouncer.pendingValues[key]?.add(value)
    }
}
