package c.a.a.util

/**
 * A mutable map implementation that is able to store each entry for a specific time to live
 */
interface TimedMap<T : Any> : MutableMap<String, T> {
    /**
     * Associates the specified value with the specified key in the map for the given time.
     *
     * @param key
     *            key of the entry to be put
     * @param value
     *            value to be stored
     * @param ttl
     *            the duration the entry will exist in the map
     */
    fun putWithTtl(key: String, value: T, ttl: Duration) : T?
}
