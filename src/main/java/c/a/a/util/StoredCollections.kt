/*
 * Implements PreferenceStore's delegates and collections. Each collection keeps its data in
 * memory, loaded from its key's JSON at construction. It registers a PendingEdit in
 * store.pendingEdits that writes the whole collection as JSON on every flush, and each mutating
 * call then asks the store for a flush. listAdapter and mapAdapter wrap an element adapter into
 * array and object adapters. load turns missing or broken JSON into null, so a collection starts
 * empty instead of failing.
 */
package c.a.a.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import kotlin.reflect.KProperty

/**
 * Property delegate over one key. get reads through PreferenceStore.read and set queues a put.
 * reset queues a removal, so later reads return default until the value is set again.
 */
internal class StoredPreference<T : Any>(
    private val store: PreferenceStore,
    private val key: String,
    private val default: T
) : PreferenceDelegate<T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = get()
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = set(value)
    override fun get(): T = store.read(key, default)
    override fun set(value: T) = store.put(key, value)
    override fun reset() = store.remove(key)
}

/** A JSON array adapter over [element]. */
internal fun <T> listAdapter(element: JsonAdapter<T>): JsonAdapter<List<T>> =
    object : JsonAdapter<List<T>>() {
        override fun fromJson(reader: JsonReader): List<T> {
            val list = mutableListOf<T>()
            reader.beginArray()
            // Elements that the element adapter reads as null are dropped: [1, null, 2] loads as
            // [1, 2].
            while (reader.hasNext()) element.fromJson(reader)?.let { list.add(it) }
            reader.endArray()
            return list
        }

        override fun toJson(writer: JsonWriter, value: List<T>?) {
            writer.beginArray()
            // A null list is written as the empty array [].
            value?.forEach { element.toJson(writer, it) }
            writer.endArray()
        }
    }

/** A JSON object adapter with String keys over [element]. */
internal fun <T> mapAdapter(element: JsonAdapter<T>): JsonAdapter<Map<String, T>> =
    object : JsonAdapter<Map<String, T>>() {
        override fun fromJson(reader: JsonReader): Map<String, T> {
            // LinkedHashMap keeps the key order of the JSON; a repeated name keeps its last value.
            val map = LinkedHashMap<String, T>()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // A null value is dropped together with its key.
                element.fromJson(reader)?.let { map[name] = it }
            }
            reader.endObject()
            return map
        }

        override fun toJson(writer: JsonWriter, value: Map<String, T>?) {
            writer.beginObject()
            value?.forEach { (k, v) -> writer.name(k); element.toJson(writer, v) }
            writer.endObject()
        }
    }

/** Reads the JSON under [key], or null when absent or unreadable. */
private fun <T> PreferenceStore.load(key: String, adapter: JsonAdapter<T>): T? =
    readString(key)?.let { json -> runCatching { adapter.fromJson(json) }.getOrNull() }

/**
 * A set saved as a JSON array under [key]; each change is written on the next flush.
 */
internal class StoredSet<T : Any>(
    private val store: PreferenceStore,
    private val key: String,
    adapter: JsonAdapter<List<T>>,
    private val items: MutableSet<T> = LinkedHashSet(store.load(key, adapter) ?: emptyList())
) : ObservableSet<T>, MutableSet<T> by items {
    init {
        // Serialises a snapshot under the same lock that change uses, so a flush never sees a
        // half-applied change.
        store.pendingEdits[key] = PreferenceStore.PendingEdit {
            it.putString(key, synchronized(items) { adapter.toJson(items.toList()) })
        }
    }

    /**
     * A flush is requested even when the call changed nothing, for example when adding an element
     * that is already present.
     */
    private fun <R> change(block: () -> R): R = synchronized(items) { block() }.also { store.requestFlush() }

    override fun add(element: T) = change { items.add(element) }
    override fun addAll(elements: Collection<T>) = change { items.addAll(elements) }
    override fun remove(element: T) = change { items.remove(element) }
    override fun removeAll(elements: Collection<T>) = change { items.removeAll(elements) }
    override fun retainAll(elements: Collection<T>) = change { items.retainAll(elements) }
    override fun clear() = change { items.clear() }
    /**
     * Iterates a copy taken under the lock. Changes made during iteration do not throw
     * ConcurrentModificationException and are not seen by the iterator.
     */
    override fun iterator(): MutableIterator<T> = synchronized(items) { items.toMutableList() }.iterator()
        .let { copy ->
            object : MutableIterator<T> {
                var last: T? = null
                override fun hasNext() = copy.hasNext()
                override fun next() = copy.next().also { last = it }
                // Removes the last returned element through StoredSet.remove, so the removal is
                // saved. Before the first next() it does nothing.
                override fun remove() { last?.let { remove(it) } }
            }
        }
    override fun toString() = synchronized(items) { items.toString() }
}

/**
 * A list saved as a JSON array under [key]. Changes through the list are written on the next
 * flush; after changing an element in place call [commitChanges].
 */
internal class StoredList<T : Any>(
    private val store: PreferenceStore,
    private val key: String,
    adapter: JsonAdapter<List<T>>,
    private val items: MutableList<T> = java.util.Collections.synchronizedList(
        ArrayList(store.load(key, adapter) ?: emptyList()))
) : TrackedList<T>, MutableList<T> by items {
    init {
        store.pendingEdits[key] = PreferenceStore.PendingEdit {
            it.putString(key, synchronized(items) { adapter.toJson(items.toList()) })
        }
    }

    /**
     * The argument is evaluated first, so the mutation of the synchronized list has already
     * happened when the flush is requested.
     */
    private fun <R> change(value: R): R = value.also { store.requestFlush() }

    /**
     * Needed because changing an element's fields does not touch the list; the flush then rewrites
     * the whole list.
     */
    override fun commitChanges() = store.requestFlush()
    override fun add(element: T) = change(items.add(element))
    override fun add(index: Int, element: T) = change(items.add(index, element))
    override fun addAll(elements: Collection<T>) = change(items.addAll(elements))
    override fun addAll(index: Int, elements: Collection<T>) = change(items.addAll(index, elements))
    override fun remove(element: T) = change(items.remove(element))
    override fun removeAt(index: Int) = change(items.removeAt(index))
    override fun removeAll(elements: Collection<T>) = change(items.removeAll(elements))
    override fun retainAll(elements: Collection<T>) = change(items.retainAll(elements))
    override fun set(index: Int, element: T) = change(items.set(index, element))
    override fun clear() = change(items.clear())
    /**
     * Iterates a copy taken under the list's lock.
     */
    override fun iterator(): MutableIterator<T> = synchronized(items) { ArrayList(items) }.iterator()
    override fun toString() = synchronized(items) { items.toString() }
}

/**
 * A map saved as a JSON object under [key], with each entry's expiry time (epoch millis) under
 * "[key]_expiry". Expired entries are dropped when read. Entries put without a ttl live for
 * [defaultTtl], or until removed when it is null.
 */
internal class StoredTimedMap<T : Any>(
    private val store: PreferenceStore,
    private val key: String,
    adapter: JsonAdapter<T>,
    private val defaultTtl: Duration?,
    private val items: MutableMap<String, T> = java.util.concurrent.ConcurrentHashMap()
) : TimedMap<T>, MutableMap<String, T> by items {
    /**
     * Second preference key that holds the expiry times, for example offers and offers_expiry.
     */
    private val expiryKey = "${key}_expiry"
    /**
     * A key with no entry here never expires.
     */
    private val expiries = java.util.concurrent.ConcurrentHashMap<String, Long>()

    init {
        val valuesAdapter = mapAdapter(adapter)
        store.load(key, valuesAdapter)?.let { items.putAll(it) }
        store.load(expiryKey, store.expiryAdapter)?.let { expiries.putAll(it) }
        store.pendingEdits[key] = PreferenceStore.PendingEdit {
            // The HashMap copies give a snapshot to serialise while other threads may keep
            // changing the maps.
            it.putString(key, valuesAdapter.toJson(HashMap(items)))
            it.putString(expiryKey, store.expiryAdapter.toJson(HashMap(expiries)))
        }
        // Entries whose expiry had already passed when they were loaded are dropped at once.
        dropExpired()
    }

    private fun dropExpired() {
        val now = System.currentTimeMillis()
        // An entry is expired from its expiry time on: with expiry 301000 and now 301000, it is
        // dropped.
        val expired = expiries.filterValues { it <= now }.keys
        if (expired.isEmpty()) return
        expired.forEach { items.remove(it); expiries.remove(it) }
        // A flush is requested only when something was dropped, so plain reads cause no writes.
        store.requestFlush()
    }

    override fun putWithTtl(key: String, value: T, ttl: Duration): T? {
        // The expiry is an absolute time: a ttl of 5 minutes put at 1000 gives 1000 + 300000 =
        // 301000.
        expiries[key] = System.currentTimeMillis() + ttl.millis
        return items.put(key, value).also { store.requestFlush() }
    }

    override fun put(key: String, value: T): T? {
        // With a defaultTtl, every plain put gets that ttl.
        if (defaultTtl != null) return putWithTtl(key, value, defaultTtl)
        // Clearing the old expiry makes a re-put entry permanent, even if it was put with a ttl
        // before.
        expiries.remove(key)
        return items.put(key, value).also { store.requestFlush() }
    }

    /**
     * Each entry goes through put, so defaultTtl applies to every one of them.
     */
    override fun putAll(from: Map<out String, T>) = from.forEach { (k, v) -> put(k, v) }

    override fun remove(key: String): T? {
        expiries.remove(key)
        return items.remove(key).also { store.requestFlush() }
    }

    override fun clear() {
        items.clear()
        expiries.clear()
        store.requestFlush()
    }

    /**
     * Every read drops expired entries first, so an expired value is never returned.
     */
    override fun get(key: String): T? { dropExpired(); return items[key] }
    override fun containsKey(key: String): Boolean { dropExpired(); return items.containsKey(key) }
    override val size: Int get() { dropExpired(); return items.size }
    override val entries: MutableSet<MutableMap.MutableEntry<String, T>> get() { dropExpired(); return items.entries }
    override val keys: MutableSet<String> get() { dropExpired(); return items.keys }
    override val values: MutableCollection<T> get() { dropExpired(); return items.values }
    override fun toString() = items.toString()
}
