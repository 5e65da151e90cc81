/*
 * Exposes a non-null value that can be read and written as a delegated property or directly, and
 * reset.
 */
package c.a.a.util

import kotlin.reflect.KProperty

interface PreferenceDelegate<T : Any> {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T)

    fun get(): T

    fun set(value: T)

    fun reset()
}
