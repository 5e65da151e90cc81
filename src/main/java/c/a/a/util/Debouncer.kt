package c.a.a.util

import shared.ext.common.helpers.runBlock
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * A simple implementation of debouncing behaviour to prevent flooding external components
 * with too many calls.
 */
internal object Debouncer {
    /**
     * Keyed by debounce key; an entry exists only while that key's window is open.
     */
    val subjects: MutableMap<String, PublishSubject<Boolean>> = ConcurrentHashMap()
    /**
     * Filled only for debounceValue keys; debounceAction never adds a list here.
     */
    val pendingValues: MutableMap<String, MutableList<Any?>> = ConcurrentHashMap()

    /**
     * Call an action with debouncing.
     *
     * @param key An identifier to group the debouncing logic and its values to.
     * @param time The time window to wait for before being able to accept a new value.
     * @param callback The callback function to be called when the debounce value is flushed.
     */
    fun debounceAction(
        key: String,
        time: Duration,
        callback: () -> Unit
    ) {
        // The delay is passed in milliseconds, e.g. a two-second Duration becomes 2000.
        runBlock(DebouncedAction(
            key = key,
            delay = time.millis,
            unit = TimeUnit.MILLISECONDS,
            callback = callback
        ))
    }

    /**
     * Call a callback with debouncing values. All values gathered during the debounce period
     * will be given to the callback when the debounce timer ticks.
     *
     * @param key An identifier to group the debouncing logic and its values to.
     * @param time The time window to wait for before being able to accept a new value.
     * @param callback The callback function to be called when the debounce value is flushed.
     */
    fun <T> debounceValue(
        key: String,
        value: T,
        time: Duration,
        callback: (List<T>) -> Unit
    ) {
        // Action and value calls share subjects, so a key open for an action has no pending list
        // and its values are dropped; use distinct keys for the two.
        runBlock(DebouncedValueCall(
            key = key,
            delay = time.millis,
            unit = TimeUnit.MILLISECONDS,
            callback = callback,
            value = value
        ))
    }
}
