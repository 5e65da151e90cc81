/*
 * Keeps upstream messages until delivery and turns send priorities into send requests.
 * [sendMessage] stores a message and emits a signal; the init block routes IMMEDIATE signals
 * straight to [requestSend] and throttles the filtered ones; [requestSend] cleans up the store and
 * schedules the sender task. The sender then calls [collateParcels] to pack the queued messages
 * and [stamp] for each parcel. When a courier refuses a parcel, [requeueParcel] puts its messages
 * back with exponential backoff. All state lives in [messageStore], which the methods read afresh
 * each time.
 */
package app.messaging.upstream

import app.config.MoshiProvider
import app.config.RxSchedulers
import app.logging.Logger
import app.messaging.DownstreamDispatcher
import app.sdk.core.base.SdkConfig
import app.sdk.core.base.task.MessageQueue
import app.sdk.core.messaging.DeviceStore
import app.sdk.core.messaging.ParcelStamper
import c.a.a.util.Duration
import c.a.a.util.RandomUtils
import co.brimevio.plus.BrimevioLifecycle
import co.brimevio.plus.messaging.UpstreamMessage
import co.brimevio.plus.messaging.UpstreamMessageState
import co.brimevio.plus.tasks.UpstreamSenderTask
import io.reactivex.Completable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * The post office. Upstream: keeps each message in the store ([messageStore]) until a courier
 * acknowledges it, asks for a send as its priority says, and packs the queued messages into parcels
 * for [UpstreamSender] (run by [UpstreamSenderTask]). Downstream: [downstream] hands received
 * messages to the handler registered for their type.
 */
class UpstreamMessenger(
    private val messageQueue: MessageQueue,
    val messageStore: DeviceStore,
    private val parcelStamper: ParcelStamper,
    private val moshi: MoshiProvider,
    private val sdkConfig: SdkConfig,
    lifecycle: BrimevioLifecycle
) {
    /**
     * Only the priority is carried. requestSend uses it just for logging, since one send covers
     * every queued message.
     */
    class UpstreamSignal(val sendPriority: ParcelStatus)

    val downstream = DownstreamDispatcher(moshi)

    /**
     * Serialized so that sendMessage and the restore callback can emit from different threads.
     */
    private val signals = PublishSubject.create<UpstreamSignal>().toSerialized()

    init {
        /**
         * IMMEDIATE signals skip throttling and call requestSend on the emitting thread.
         */
        signals.filter { it.sendPriority == ParcelStatus.IMMEDIATE }.subscribe { requestSend(it) }
        /**
         * throttleLast forwards only the last signal of each period. With the 3000 ms default,
         * signals at 0.5 s, 1 s and 2 s give one request at the period's end, on the cpu
         * scheduler.
         */
        signals.filter(SoonStatusFilter)
            .throttleLast(config("upstream_soon_delay", SOON_DELAY_MS), TimeUnit.MILLISECONDS, RxSchedulers.cpuThread())
            .subscribe { SendRequestHandler(this)(it) }
        signals.filter(LateStatusFilter)
            .throttleLast(config("upstream_late_delay", LATE_DELAY_MS), TimeUnit.MILLISECONDS, RxSchedulers.cpuThread())
            .subscribe { SendRequestHandler(this)(it) }
        /**
         * Restoring happens during construction; the signal for restored messages waits for SDK
         * init.
         */
        val restored = messageStore.restore()
        // Messages left from an earlier run leave once the SDK is up.
        lifecycle.waitForInit().subscribe({
            // One signal is enough because a send takes every queued message. minOf picks the most
            // urgent priority, e.g. restored LATE and SOON messages give a SOON signal.
            if (restored.isNotEmpty()) signals.onNext(UpstreamSignal(restored.minOf { it.sendPriority }))
        }, { Logger.errorThrowableOnly("Messaging", it) })
    }

    /** Stores [message] and asks for a send as [sendPriority] says. [expireAfter]: the message's lifetime. */
    @JvmOverloads
    fun sendMessage(message: UpstreamMessage, sendPriority: ParcelStatus = ParcelStatus.SOON, expireAfter: Duration? = null) {
        // Stored before the signal is sent, so the send it triggers finds the message queued.
        val entry = messageStore.add(message, sendPriority, expireAfter)
        Logger.debug("Messaging", "New upstream message", "Id" to entry.id, "Type" to message.type,
            "Priority" to sendPriority)
        signals.onNext(UpstreamSignal(sendPriority))
    }

    /** Registers the downstream handler for one message type (a later one replaces it). */
    fun <T> registerHandler(messageType: MessageType<T>, handler: (T) -> Unit) = downstream.register(messageType, handler)

    /**
     * Disposes expired messages, queues timed-out ones again and, if anything is queued, schedules
     * the sender task.
     */
    fun requestSend(signal: UpstreamSignal? = null) {
        // Order matters. Expired messages go first so they are not sent, and timed-out ones are
        // queued again so the check below counts them.
        disposeExpired()
        requeueTimedOut()
        // Nothing is scheduled when no message is queued, e.g. when all of them are in flight.
        if (messageStore.all().any { it.state is UpstreamMessageState.Queued }) {
            Logger.trace("Messaging", "Upstream send requested", "Priority" to signal?.sendPriority)
            scheduleSend(null)
        }
    }

    /** Schedules the sender task, after [delay] if given. */
    fun scheduleSend(delay: Duration?) {
        try {
            messageQueue.scheduleTask(UpstreamSenderTask.Spec(delay))
        } catch (e: Exception) {
            // No WorkManager in this process: send from here.
            Logger.warnWithThrowable("Messaging", "Scheduling the upstream sender failed, sending in process", e)
            // Applies the delay itself, then defers creating the task until the timer fires. It
            // runs on the io scheduler and only logs failures.
            Completable.timer(delay?.millis ?: 0L, TimeUnit.MILLISECONDS, RxSchedulers.ioScheduler)
                .andThen(Completable.defer { UpstreamSenderTask().perform(androidx.work.Data.EMPTY).ignoreElement() })
                .subscribe({}, { Logger.errorThrowableOnly("Messaging", it) })
        }
    }

    /** How long [message] has been in its current state (for an in-flight one: how long in flight). */
    fun resolveDelay(now: Duration, message: InFlightMessage): Duration = now - message.stateTime

    /**
     * Packs the queued messages into parcels and marks them Sending. Messages already bound to a
     * parcel id (halves of a split parcel) keep it; the others are taken by priority, then age, into
     * parcels of at most "upstream_max_parcel_size" bytes, each with id "<random>#<count in hex>".
     */
    @Synchronized
    fun collateParcels(): List<UpstreamParcel> {
        // Each queued message with the parcel id it is bound to (read once: states change meanwhile).
        val queued = messageStore.all().mapNotNull { m -> (m.state as? UpstreamMessageState.Queued)?.let { m to it.parcelId } }
        // The method lock keeps two calls from packing the same messages, since each read of a
        // Queued state is followed by the switch to Sending.
        val adapter = UpstreamMessage.Adapter(moshi.moshi)
        // Every queued message is measured, bound or not, as the UTF-8 byte length of its JSON.
        queued.forEach { (m, _) -> m.size = adapter.toJson(m.message).toByteArray().size }
        // Bound messages form one parcel per id with no size check, so the halves of a split
        // parcel keep their ids.
        val parcels = queued.filter { it.second != null }
            .groupBy({ it.second!! }, { it.first })
            .map { (parcelId, messages) -> bind(parcelId, messages) }
            .toMutableList()
        val free = queued.filter { it.second == null }.map { it.first }
        // The limit defaults to 3500 bytes and is read on every call.
        val maxSize = config("upstream_max_parcel_size", MAX_PARCEL_SIZE.toLong())
        var current = mutableListOf<InFlightMessage>()
        var size = 0L
        // Lower priority ordinal first, then the oldest timeSource first.
        free.sortedWith(compareBy<InFlightMessage>({ it.sendPriority }, { it.message.timeSource.millis }))
            .forEach {
                // A new parcel starts when the next message would pass the limit. The non-empty
                // check lets a single oversized message go alone. With a 3500-byte limit and sizes
                // 2000, 1000 and 1000, the parcels hold 3000 and 1000 bytes.
                if (current.isNotEmpty() && size + it.size > maxSize) {
                    // The id carries the message count in hex, e.g. 12 messages give the suffix
                    // "#c".
                    parcels += bind(newParcelId(current.size), current)
                    current = mutableListOf()
                    size = 0
                }
                current.add(it)
                size += it.size
            }
        // Sends the last, partly filled parcel.
        if (current.isNotEmpty()) parcels += bind(newParcelId(current.size), current)
        return parcels
    }

    /** Puts a parcel's messages back in the queue after a courier could not take it, with backoff. */
    fun requeueParcel(parcelId: String, courier: String, error: Throwable) {
        // Only messages whose state is InFlight under this parcel id are found.
        val messages = inParcel(parcelId)
        Logger.warnWithThrowable("Messaging", "Parcel could not be handed to courier $courier", error,
            "Id" to parcelId, "Message Count" to messages.size)
        messages.forEach {
            it.markFailed(courier)
            it.transition(UpstreamMessageState.Queued())
        }
        // The least-tried message sets the backoff at 2^(attempts+2) seconds: 1 failure gives 8 s
        // and 2 give 16 s. With no messages found it is 4 s.
        val attempts = messages.minOfOrNull { it.sendAttempts[courier] ?: 0 } ?: 0
        scheduleSend(Duration(2.0.pow(attempts + 2).toLong(), TimeUnit.SECONDS))
    }

    fun inParcel(parcelId: String) = messageStore.all().filter {
        (it.state as? UpstreamMessageState.InFlight)?.parcelId == parcelId
    }

    /** The fields added to every parcel (app, instance, time). */
    fun stamp(): Map<String, Any> = parcelStamper.stamp()

    private fun bind(parcelId: String, messages: List<InFlightMessage>): UpstreamParcel {
        // All messages share one Sending state. Each transition is saved through the store before
        // the parcel is returned.
        val state = UpstreamMessageState.Sending(parcelId)
        messages.forEach { it.transition(state) }
        return UpstreamParcel(parcelId, messages.map { it.message })
    }

    /**
     * Eight random characters, then '#', then the count in hex.
     */
    private fun newParcelId(count: Int) = RandomUtils.randomString(8) + "#" + Integer.toHexString(count)

    private fun disposeExpired() {
        // Built from now and the configured expiry (7 days by default); TimeWindowFilter decides
        // what counts as expired.
        val filter = TimeWindowFilter(InFlightMessage.now(), Duration(config("upstream_message_expiry", EXPIRY_MS), TimeUnit.MILLISECONDS))
        val expired = messageStore.all().filter { filter.test(it) }
        // The disposer is only called with a non-empty list.
        if (expired.isNotEmpty()) ExpiredMessageDisposer.accept(expired)
    }

    private fun requeueTimedOut() {
        val now = InFlightMessage.now()
        val timeout = Duration(config("upstream_in_flight_timeout", IN_FLIGHT_TIMEOUT_MS), TimeUnit.MILLISECONDS)
        // A message must pass StateMessageFilter and have spent at least the timeout (3 h by
        // default) in its state. For example, stateTime 10:00 and now 13:00 give 3 h, which is
        // enough.
        val timedOut = messageStore.all().filter { StateMessageFilter.test(it) && resolveDelay(now, it) >= timeout }
        // Called even with an empty list.
        InFlightTimeoutLogger.accept(timedOut)
        timedOut.forEach { it.transition(UpstreamMessageState.Queued()) }
    }

    /**
     * Every tunable is read from SdkConfig on each use, falling back to the constant.
     */
    private fun config(key: String, default: Long) = sdkConfig.getLong(key, default)

    companion object {
        // Default throttle period under "upstream_soon_delay" (3 s); the next constant is the
        // "upstream_late_delay" default of 1 minute.
        const val SOON_DELAY_MS = 3_000L
        const val LATE_DELAY_MS = 60_000L
        // 3 hours.
        const val IN_FLIGHT_TIMEOUT_MS = 3 * 3_600_000L
        // 7 days, i.e. 604,800,000 ms.
        const val EXPIRY_MS = 7 * 24 * 3_600_000L
        /** FCM takes upstream messages of up to 4 KB; room is left for the stamp. */
        const val MAX_PARCEL_SIZE = 3_500
    }
}
