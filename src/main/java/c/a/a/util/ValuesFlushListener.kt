/*
 * Hands the values gathered for a key to the callback, then drops the key's subject and list and
 * completes the subject, so the next call starts a fresh batch.
 */
package c.a.a.util

import io.reactivex.subjects.PublishSubject

/**
 * Listens to ticks from the debouncer and flushes any pending values.
 */
internal class ValuesFlushListener<T>(
    private val holder: DebouncedValueCall<T>,
    private val subject: PublishSubject<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(flush: Boolean) {
        // An empty list goes to the callback when nothing is pending.
        @Suppress("UNCHECKED_CAST")
        holder.callback.invoke((Debouncer.pendingValues[holder.key] ?: mutableListOf()) as List<T>)
        Debouncer.subjects.remove(holder.key)
        Debouncer.pendingValues.remove(holder.key)
        subject.onComplete()
    }
}
