/*
 * Defines the courier contract and a single send pass over the queue. [sendPending] takes the
 * first courier and lets every queued message prepare itself. It then has the post office pack and
 * mark the messages, and sends each stamped parcel without waiting for acks. Refused parcels go
 * back to the post office for requeueing; send errors and missing acks are left to the courier and
 * the in-flight timeout.
 */
package app.messaging.upstream

import app.config.MoshiProvider
import app.logging.Logger
import co.brimevio.plus.messaging.ParcelSendingException
import co.brimevio.plus.messaging.UpstreamMessageState
import io.reactivex.Completable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** A way out for parcels (a courier). */
interface ParcelSender {
    /**
     * Keys the per-courier failure counts and appears in logs.
     */
    val courierId: String

    /** False while the courier can't send (e.g. its service is not initialised). */
    val isAvailable: Boolean

    /**
     * Hands [parcel] to the courier. Completes on the courier's ack, fails with a
     * [ParcelSendingException] on its send error (which the courier handles itself) or with any
     * other error when the courier did not take the parcel.
     */
    fun sendParcel(parcel: UpstreamParcel): Completable
}

/**
 * Sends what is queued in the post office: prepares the messages, packs them into parcels, stamps
 * each parcel and hands it to the first available courier.
 */
class UpstreamSender(
    private val postOffice: UpstreamMessenger,
    private val courierManager: CourierManager,
    private val moshi: MoshiProvider
) {
    /**
     * Only one pass runs at a time per sender. The pass blocks its thread while it waits for a
     * courier and for preparation.
     */
    @Synchronized
    fun sendPending() {
        // Waits for the first courier the observable emits; this is null if it completes without
        // one.
        val courier = courierManager.couriersObservable.firstElement().blockingGet()
        if (courier == null) {
            Logger.warn("Messaging", "No courier available, upstream messages stay queued")
            return
        }
        val queued = postOffice.messageStore.all().filter { it.state is UpstreamMessageState.Queued }
        if (queued.isEmpty()) return
        // Preparation errors are swallowed so that one message cannot hold back the rest. After 30
        // s the pass goes on whether or not all messages have finished.
        Completable.merge(queued.map { it.message.send().onErrorComplete() })
            .blockingAwait(PREPARE_TIMEOUT_S, TimeUnit.SECONDS)
        val parcelAdapter = UpstreamParcel.UpstreamParcelAdapter(moshi.moshi)
        // Packed only after preparation, so the sizes reflect the prepared messages.
        postOffice.collateParcels().forEach { parcel ->
            val stamped = StampedParcel(parcel, postOffice.stamp())
            Logger.debug("Messaging", "Sending parcel", "Id" to parcel.parcelId, "Courier" to courier.courierId,
                "Message Count" to parcel.messages.size, "Size" to parcelAdapter.toJson(stamped).length)
            // The 3 h timeout matches the post office's in-flight timeout. subscribe returns at
            // once, so the loop does not wait for acks.
            courier.sendParcel(stamped)
                .timeout(UpstreamMessenger.IN_FLIGHT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .subscribe({}, { error ->
                    when (error) {
                        // Send errors and missing acks are dealt with by the courier / the timeout check.
                        is ParcelSendingException, is TimeoutException -> Logger.trace("Messaging",
                            "No ack for parcel ${parcel.parcelId}: ${error.message}")
                        else -> postOffice.requeueParcel(parcel.parcelId, courier.courierId, error)
                    }
                })
        }
    }

    companion object {
        const val PREPARE_TIMEOUT_S = 30L
    }
}
