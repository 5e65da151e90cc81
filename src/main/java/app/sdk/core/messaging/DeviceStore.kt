/*
 * Unacknowledged messages live in an insertion-ordered map guarded by its own lock, so the first
 * entry is always the oldest. add, remove and onStateChanged edit the map and then call
 * savePending, which debounces per instance and runs save 500 ms after the last edit. save
 * snapshots the map and writes it as a JSON list of flat records. restore rebuilds entries from
 * that list through fromRecord.
 */
package app.sdk.core.messaging

import android.content.Context
import app.config.MoshiProvider
import app.logging.Logger
import app.messaging.upstream.InFlightMessage
import app.messaging.upstream.JsonPayload
import app.messaging.upstream.ParcelStatus
import app.sdk.core.base.SdkConfig
import c.a.a.util.Debouncer
import c.a.a.util.Duration
import co.brimevio.plus.messaging.UpstreamMessage
import co.brimevio.plus.messaging.UpstreamMessageState
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The upstream message store, kept on the device: every message not yet acknowledged, saved as JSON
 * in the app's files (shortly after each change) and read back on the next start. Holds at most
 * "upstream_max_stored_messages" (SdkConfig) messages; the oldest go first.
 */
class DeviceStore(
    private val moshi: MoshiProvider,
    private val sdkConfig: SdkConfig,
    private val context: Context
) {
    private val messages = LinkedHashMap<String, InFlightMessage>()
    private val file get() = File(context.filesDir, FILE_NAME)
    /**
     * Records are read as generic JSON, where Moshi returns numbers as Double. For that reason
     * fromRecord reads numeric fields as Number.
     */
    private val recordAdapter get() = moshi.fromType<List<Map<String, Any?>>>(
        Types.newParameterizedType(List::class.java, Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)))

    /**
     * Returns a copy made under the lock, so callers can iterate while other threads add or
     * remove.
     */
    fun all(): List<InFlightMessage> = synchronized(messages) { messages.values.toList() }

    fun add(message: UpstreamMessage, sendPriority: ParcelStatus, timeout: Duration?): InFlightMessage {
        message.timeInStore = InFlightMessage.now()
        val entry = InFlightMessage(this, message, sendPriority, timeout = timeout)
        // The limit is read on each add. For example, with a limit of 500 and 500 stored, the
        // oldest entry is dropped and the new one added; if the limit drops to 3 with 5 stored,
        // three are dropped.
        val limit = sdkConfig.getInteger("upstream_max_stored_messages", MAX_MESSAGES)
        synchronized(messages) {
            // The isNotEmpty check ends the loop when the limit is zero or negative, leaving only
            // the new message.
            while (messages.size >= limit && messages.isNotEmpty()) {
                val dropped = messages.values.first()
                messages.remove(dropped.id)
                Logger.warn("Messaging", "Message store is full, dropping the oldest message",
                    "Id" to dropped.id, "Type" to dropped.message.type)
            }
            // A duplicate id replaces the old entry and keeps its position in the order.
            messages[entry.id] = entry
        }
        savePending()
        return entry
    }

    fun remove(message: InFlightMessage) {
        synchronized(messages) { messages.remove(message.id) }
        savePending()
    }

    fun onStateChanged(message: InFlightMessage) {
        // A Sent message has been acknowledged and leaves the store. Any other state only needs
        // saving.
        if (message.state is UpstreamMessageState.Sent) remove(message) else savePending()
    }

    /**
     * Reads the saved messages back. A message that was handed to a courier but not acknowledged is
     * queued again.
     */
    fun restore(): List<InFlightMessage> {
        val stored = try {
            // A missing file or JSON null gives no messages. A read or parse failure is logged and
            // also gives none, so restore does not throw because of a bad file.
            if (file.exists()) recordAdapter.fromJson(file.readText()) ?: emptyList() else emptyList()
        } catch (e: Exception) {
            Logger.errorWithThrowable("Messaging", "Reading the stored upstream messages failed", e)
            emptyList()
        }
        val stateAdapter = moshi.moshi.adapter(UpstreamMessageState::class.java)
        val restored = stored.mapNotNull { record ->
            try {
                /**
                 * A failure in one record, such as a missing id or an unknown priority, drops only
                 * that record. A record without a state is treated as Queued.
                 */
                fromRecord(record, stateAdapter.fromJsonValue(record["state"]) ?: UpstreamMessageState.Queued())
            } catch (e: Exception) {
                Logger.warnWithThrowable("Messaging", "Dropping an unreadable stored message", e)
                null
            }
        }
        // Entries are merged without the size-limit check, and an id already present is replaced.
        synchronized(messages) { restored.forEach { messages[it.id] = it } }
        return restored
    }

    private fun fromRecord(record: Map<String, Any?>, state: UpstreamMessageState): InFlightMessage {
        val message = StoredMessage((record["type"] as Number).toInt(), JsonPayload(record["message"]))
        message.messageId = record["id"] as String
        message.timeSource = millis(record["time"])
        message.timeInStore = millis(record["stored"])
        // A message saved as InFlight never got its acknowledgement, so it returns as Queued.
        val newState = if (state is UpstreamMessageState.InFlight) UpstreamMessageState.Queued() else state
        @Suppress("UNCHECKED_CAST")
        val attempts = (record["attempts"] as? Map<String, Number>).orEmpty().mapValues { it.value.toInt() }
        return InFlightMessage(this, message, ParcelStatus.valueOf(record["priority"] as String), newState,
            (record["timeout"] as? Number)?.let { millis(it) }, java.util.concurrent.ConcurrentHashMap(attempts))
    }

    private fun toRecord(entry: InFlightMessage, moshi: Moshi): Map<String, Any?> = mapOf(
        "id" to entry.id,
        "type" to entry.message.type,
        "priority" to entry.sendPriority.name,
        "time" to entry.message.timeSource.millis,
        "stored" to entry.message.timeInStore.millis,
        "timeout" to entry.timeout?.millis,
        "attempts" to entry.sendAttempts.toMap(),
        "state" to moshi.adapter(UpstreamMessageState::class.java).toJsonValue(entry.state),
        "message" to UpstreamMessage.Adapter(moshi).toJsonValue(entry.message)
    )

    /** Saves shortly after the last of a burst of changes. */
    private fun savePending() {
        // The key includes this object's identity hash, so two stores don't share one debounce.
        Debouncer.debounceAction("upstream-store-save-${System.identityHashCode(this)}", Duration(SAVE_DELAY_MS, TimeUnit.MILLISECONDS)) { save() }
    }

    @Synchronized
    fun save() {
        try {
            val records = all().map { toRecord(it, moshi.moshi) }
            // The JSON is written to a temp file beside the target and then renamed over it, so
            // the target is replaced in one step rather than rewritten in place.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(recordAdapter.toJson(records))
            tmp.renameTo(file)
        } catch (e: Exception) {
            Logger.errorWithThrowable("Messaging", "Saving the upstream messages failed", e)
        }
    }

    private fun millis(value: Any?) = Duration((value as Number).toLong(), TimeUnit.MILLISECONDS)

    /** A message read back from the store: its JSON is written as it was saved. */
    class StoredMessage(type: Int, private val payload: JsonPayload) : UpstreamMessage(type) {
        // Writes the saved JSON back unchanged instead of rebuilding it from fields.
        override fun writeTo(moshi: Moshi, writer: JsonWriter) = JsonPayload.Adapter(moshi).toJson(writer, payload)
    }

    companion object {
        const val FILE_NAME = "brimevio_upstream_messages.json"
        /**
         * Used when upstream_max_stored_messages is unset or not an integer.
         */
        const val MAX_MESSAGES = 500
        const val SAVE_DELAY_MS = 500L
    }
}
