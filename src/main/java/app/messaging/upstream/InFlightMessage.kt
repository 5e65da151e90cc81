/*
 * Wraps one upstream message with its send state and writes every change through to the device
 * store. State changes go through [transition] or [onStateChanged], which stamp [stateTime] and
 * hand the entry to the store. [markFailed] and [size] are updated by the post office during
 * packing and retries.
 */
package app.messaging.upstream

import app.sdk.core.messaging.DeviceStore
import c.a.a.util.Duration
import co.brimevio.plus.messaging.UpstreamMessage
import co.brimevio.plus.messaging.UpstreamMessageState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * A message in the store with its send state. [timeout] is the message's own lifetime (null: the
 * store's default); [sendAttempts] counts failed sends per courier; [size] is the byte length of its
 * JSON, measured when it is put in a parcel.
 */
class InFlightMessage(
    private val store: DeviceStore,
    val message: UpstreamMessage,
    val sendPriority: ParcelStatus,
    @Volatile var state: UpstreamMessageState = UpstreamMessageState.Queued(),
    val timeout: Duration? = null,
    val sendAttempts: MutableMap<String, Int> = ConcurrentHashMap()
) {
    val id: String get() = message.messageId

    /** When [state] last changed (set by [onStateChanged]). */
    @Volatile
    var stateTime: Duration = now()

    @Volatile
    var size: Int = 0

    /**
     * Sets the state before saving, so the store records the new one.
     */
    fun transition(newState: UpstreamMessageState) {
        state = newState
        onStateChanged()
    }

    /** Records the change: a Sent message leaves the store, any other state is saved. */
    fun onStateChanged() {
        stateTime = now()
        store.onStateChanged(this)
    }

    fun markFailed(courier: String) {
        // A courier with no failure yet starts at 0, and two failures at the same courier give 2.
        // The count feeds the backoff in requeueParcel.
        sendAttempts[courier] = (sendAttempts[courier] ?: 0) + 1
    }

    fun dispose() = store.remove(this)

    override fun toString() = "$id (type ${message.type}, $state)"

    companion object {
        /**
         * Wall-clock time in milliseconds, so stateTime comparisons follow the device clock.
         */
        fun now() = Duration(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
    }
}
