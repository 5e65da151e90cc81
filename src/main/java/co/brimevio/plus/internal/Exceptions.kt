/*
 * Base exception for SDK errors, with a subclass for a component that is not initialised.
 */
package co.brimevio.plus.internal

open class BrimevioException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The named SDK component is not initialised. */
class ComponentNotAvailableException(component: String) :
        BrimevioException("Brimevio component $component is not available")
