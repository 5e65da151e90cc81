/*
 * Typed getters and setters wrap getString and setString, and each value is stored as text. Every
 * set or remove clears that key's parsed object and goes into a serialized subject.
 * ConfigChangeCollector sees each change as it is emitted, while ConfigPersister runs on the CPU
 * scheduler only after 200 ms with no new change. Reads check the last pending change for a key
 * before the preferences, so pendingChanges must hold a change until it has been written.
 */
package app.sdk.core.base

import android.content.Context
import android.content.SharedPreferences
import app.config.ConfigChangeCollector
import app.config.ConfigPersister
import app.config.MoshiProvider
import app.config.RxSchedulers
import app.sdk.core.util.rx.subscribeOnNext
import com.squareup.moshi.Moshi
import io.reactivex.subjects.PublishSubject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The SDK's settings, saved as strings in the "brimevio_config" preferences. A change is seen at
 * once; [ConfigPersister] writes the collected changes shortly after the last one.
 */
class SdkConfig(val context: Context, private val moshiProvider: MoshiProvider) {
    /**
     * Delegates to the provider on each access instead of keeping its own copy.
     */
    val moshi: Moshi get() = moshiProvider.moshi

    val preferences: SharedPreferences =
            context.getSharedPreferences("brimevio_config", Context.MODE_PRIVATE)

    /** Changes not yet written to [preferences]. */
    val pendingChanges: MutableList<ConfigChange> = Collections.synchronizedList(mutableListOf())

    /** Parsed objects by key; cleared whenever changes are written. */
    val cache = ConcurrentHashMap<String, Any>()

    /**
     * toSerialized lets setters on different threads call onNext at the same time while the chain
     * still receives changes one at a time.
     */
    private val changes = PublishSubject.create<ConfigChange>().toSerialized()

    /** [type] is [UPDATE] or [REMOVE]. */
    class ConfigChange(val type: Int, val key: String, val value: String?)

    init {
        // Debounce passes on only a change followed by 200 ms of quiet. Ten sets 100 ms apart
        // therefore lead to a single ConfigPersister call, 200 ms after the last set.
        changes.doOnNext(ConfigChangeCollector(this))
                .debounce(PERSIST_DELAY_MILLIS, TimeUnit.MILLISECONDS, RxSchedulers.cpuThread())
                .subscribeOnNext(onNext = ConfigPersister(this))
    }

    fun getString(key: String): String? {
        // Iterating a synchronized list needs its lock held by hand. The last change for the key
        // wins: setString("k", "1") followed by remove("k") before persisting finds REMOVE and
        // returns null.
        val pending = synchronized(pendingChanges) { pendingChanges.lastOrNull { it.key == key } }
        if (pending != null) return if (pending.type == REMOVE) null else pending.value
        return preferences.getString(key, null)
    }

    fun getString(key: String, default: String): String = getString(key) ?: default
    /**
     * Text that doesn't parse, such as "12x", gives the default, the same as a missing key.
     */
    fun getLong(key: String, default: Long): Long = getString(key)?.toLongOrNull() ?: default
    fun getInteger(key: String, default: Int): Int = getString(key)?.toIntOrNull() ?: default
    /**
     * Only "true" in any letter case reads as true. Other stored text such as "yes" reads as
     * false, and the default is used only when the key is missing.
     */
    fun getBoolean(key: String, default: Boolean): Boolean = getString(key)?.toBoolean() ?: default

    /**
     * The stored text must equal a constant's name exactly. An unknown name, or a class with no
     * enum constants, gives the default.
     */
    fun <E : Enum<E>> getEnum(key: String, type: Class<E>, default: E): E =
            getString(key)?.let { name -> type.enumConstants?.firstOrNull { it.name == name } } ?: default

    /** An object stored as JSON, or null when absent or unreadable. */
    fun <T : Any> getObject(key: String, type: Class<T>): T? {
        // A cached object is cast to type, so reading the same key with an incompatible class
        // throws ClassCastException.
        cache[key]?.let { return type.cast(it) }
        val json = getString(key) ?: return null
        // A parse failure or a JSON null gives null and is not cached, so the next read parses
        // again.
        return runCatching { moshiProvider.fromClass(type).fromJson(json) }.getOrNull()
                ?.also { cache[key] = it }
    }

    fun setString(key: String, value: String) = change(ConfigChange(UPDATE, key, value))
    fun setLong(key: String, value: Long) = setString(key, value.toString())
    fun setInt(key: String, value: Int) = setString(key, value.toString())
    fun setBoolean(key: String, value: Boolean) = setString(key, value.toString())
    fun <E : Enum<E>> setEnum(key: String, type: Class<E>, value: E) = setString(key, value.name)
    fun <T : Any> setObject(key: String, type: Class<T>, value: T) =
            setString(key, moshiProvider.fromClass(type).toJson(value))

    /**
     * Removal is recorded as a REMOVE change, so getString returns null at once, before the
     * removal is persisted.
     */
    fun remove(key: String) = change(ConfigChange(REMOVE, key, null))

    private fun change(change: ConfigChange) {
        // The cache entry is dropped before the change is emitted, so a getObject after this call
        // parses the new pending value instead of returning the old object.
        cache.remove(change.key)
        changes.onNext(change)
    }

    companion object {
        const val UPDATE = 0
        const val REMOVE = 1
        const val PERSIST_DELAY_MILLIS = 200L
    }
}
