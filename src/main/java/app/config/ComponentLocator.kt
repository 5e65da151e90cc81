package app.config

import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of the SDK's components, keyed by the class they are looked up with.
 */
object ComponentLocator {
    private val components = ConcurrentHashMap<Class<*>, Any>()

    /** Null until a component of [type] is registered. */
    fun <T> getComponent(type: Class<T>): T? = type.cast(components[type])

    fun <T : Any> register(type: Class<T>, component: T) {
        components[type] = component
    }

    fun unregister(type: Class<*>) {
        components.remove(type)
    }
}
