package c.a.a.util

import io.reactivex.subjects.PublishSubject

/**
 * Listens to ticks from the debouncer and runs the pending action.
 */
internal class ActionFlushListener(
    private val action: DebouncedAction,
    private val subject: PublishSubject<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(flush: Boolean) {
        action.callback.invoke()
        // The callback runs before the key is removed, and removal lets the next call open a new
        // window.
        Debouncer.subjects.remove(action.key)
        subject.onComplete()
    }
}
