/*
 * Buffers writes to one private SharedPreferences file. Single values go into pendingUpdates or
 * pendingRemovals, stored collections register a PendingEdit, and every change calls requestFlush.
 * These requests are debounced, so the flush runs once changes have been quiet for
 * FLUSH_DELAY_MILLIS. Reads check the pending maps before the file, so a value is visible right
 * after put, even before it is saved.
 */
package c.a.a.util

import android.content.Context
import android.content.SharedPreferences
import app.config.MoshiProvider
import app.config.RxSchedulers
import app.sdk.core.util.rx.subscribeOnNext
import com.squareup.moshi.JsonAdapter
import io.reactivex.subjects.PublishSubject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The SDK's key-value storage on the "brimevio_store" shared preferences. Writes are kept pending
 * and flushed together by [PreferenceFlusher] shortly after the last change.
 */
class PreferenceStore(val moshiProvider: MoshiProvider, context: Context) {
    val sharedPreferences: SharedPreferences =
            context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)

    /** Stored collections, each writing its whole current value on every flush. */
    internal val pendingEdits = ConcurrentHashMap<String, PendingEdit>()
    /**
     * Holds the latest unsaved value per key. put and remove keep any key in at most one of this
     * map and pendingRemovals.
     */
    internal val pendingUpdates = ConcurrentHashMap<String, Any>()
    internal val pendingRemovals: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Serialized so that requestFlush can be called from any thread without breaking the subject's
     * one-at-a-time onNext rule.
     */
    private val flushSubject = PublishSubject.create<Boolean>().toSerialized()

    /** Adapter for the expiry times of timed maps. */
    @Suppress("UNCHECKED_CAST")
    internal val expiryAdapter by lazy { PreferenceTypeProvider(this).invoke() as JsonAdapter<Map<String, Long>> }

    init {
        // debounce restarts its timer on every request. Puts at 0, 100 and 200 ms give a single
        // flush at about 500 ms, run on the cpu scheduler.
        flushSubject.debounce(FLUSH_DELAY_MILLIS, TimeUnit.MILLISECONDS, RxSchedulers.cpuThread())
                .subscribeOnNext(onNext = PreferenceFlusher(this))
    }

    /** Something that writes itself into the editor on each flush. */
    internal fun interface PendingEdit {
        fun applyTo(editor: SharedPreferences.Editor)
    }

    internal fun requestFlush() = flushSubject.onNext(true)

    internal fun put(key: String, value: Any) {
        pendingRemovals.remove(key)
        pendingUpdates[key] = value
        requestFlush()
    }

    internal fun remove(key: String) {
        pendingUpdates.remove(key)
        pendingRemovals.add(key)
        requestFlush()
    }

    /** The value for [key]: pending writes first, then the stored one, else [default]. */
    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> read(key: String, default: T): T {
        // A pending value is returned as it is, without checking its type against default.
        pendingUpdates[key]?.let { return it as T }
        // A pending removal hides a value that is still saved, and an absent key gives default.
        // Otherwise the getter is chosen by default's runtime type: read(k, 0L) uses getLong, and
        // a Double default throws.
        if (key in pendingRemovals || !sharedPreferences.contains(key)) return default
        return when (default) {
            is String -> sharedPreferences.getString(key, default)
            is Int -> sharedPreferences.getInt(key, default)
            is Long -> sharedPreferences.getLong(key, default)
            is Boolean -> sharedPreferences.getBoolean(key, default)
            is Float -> sharedPreferences.getFloat(key, default)
            else -> throw IllegalArgumentException("Unsupported preference type ${default.javaClass}")
        } as T
    }

    /**
     * A pending value that is not a String is skipped by as? and the read falls through to the
     * file. A pending removal gives null.
     */
    internal fun readString(key: String): String? =
            pendingUpdates[key] as? String
                    ?: if (key in pendingRemovals) null else sharedPreferences.getString(key, null)

    /** A delegate for one value of type String, Int, Long, Boolean or Float. */
    fun <T : Any> preference(key: String, default: T): PreferenceDelegate<T> =
            StoredPreference(this, key, default)

    /**
     * Elements are stored as a JSON array through the Moshi adapter for type and loaded once, at
     * creation. A second collection created on the same key replaces the first one's PendingEdit,
     * so only the newest is saved.
     */
    fun <T : Any> createStoredSet(key: String, type: Class<T>): ObservableSet<T> =
            StoredSet(this, key, listAdapter(moshiProvider.fromClass(type)))

    fun <T : Any> getList(key: String, type: Class<T>): TrackedList<T> =
            StoredList(this, key, listAdapter(moshiProvider.fromClass(type)))

    /** A stored map whose entries live until removed, or for the ttl given to putWithTtl. */
    fun <T : Any> timedMap(key: String, type: Class<T>): TimedMap<T> =
            StoredTimedMap(this, key, moshiProvider.fromClass(type), null)

    /** A stored map whose entries expire [expiry] after they are put. */
    fun <T : Any> createStoredMap(key: String, type: Class<T>, adapter: JsonAdapter<T>? = null,
                                  expiry: Duration? = null): TimedMap<T> =
            StoredTimedMap(this, key, adapter ?: moshiProvider.fromClass(type), expiry)

    /**
     * Behaves exactly like createStoredMap.
     */
    fun <T : Any> createPersistedMap(key: String, type: Class<T>, adapter: JsonAdapter<T>? = null,
                                     expiry: Duration? = null): TimedMap<T> =
            createStoredMap(key, type, adapter, expiry)

    companion object {
        // Name of the SharedPreferences file. A different name opens a different file, so existing
        // saved data would not be read.
        const val STORE_NAME = "brimevio_store"
        const val FLUSH_DELAY_MILLIS = 300L
    }
}
