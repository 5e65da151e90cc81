/*
 * Runs a callback once, after calls sharing a key stop arriving for the delay. The first call for
 * a key registers a subject in Debouncer.subjects and subscribes an ActionFlushListener to its
 * debounced stream.
 */
package c.a.a.util

import app.config.RxSchedulers
import app.sdk.core.util.rx.subscribeOnNext
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Handles the actual debouncing logic
 */
internal class DebouncedAction (
    val key: String,
    val delay: Long,
    val unit: TimeUnit,
    val callback: () -> Unit
) : () -> Unit {
    override fun invoke() {
        if (!Debouncer.subjects.containsKey(key)) {
            val subject = PublishSubject.create<Boolean>()
            Debouncer.subjects[key] = subject
            subject.debounce(delay, unit, RxSchedulers.cpuThread())
                .subscribeOnNext(onNext = ActionFlushListener(this@DebouncedAction, subject))
        }

        // Each emit restarts the wait, and the callback that runs is the one from the call that
        // created the subject.
        Debouncer.subjects[key]?.onNext(true)
    }
}
