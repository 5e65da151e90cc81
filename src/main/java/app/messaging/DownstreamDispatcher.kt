/*
 * Routes downstream messages to typed handlers. [register] fills a map from type number to adapter
 * and handler. [handle] picks the "t<type>" keys of a parcel and hands each value to [dispatch],
 * which parses it with the type's adapter and runs the handler once per message. Parse failures
 * travel back to [handle] as ParcelParseException, so the remaining types still run; handler
 * failures stay inside [dispatch].
 */
package app.messaging

import app.config.MoshiProvider
import app.logging.Logger
import app.messaging.upstream.MessageType
import app.messaging.upstream.UnhandledErrorLogger
import co.brimevio.plus.messaging.ParcelParseException
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands downstream messages to the handler registered for their type. A parcel holds its messages
 * under "t<type>" keys, each a message object, an array of them, or either as a JSON string (FCM
 * data values are strings). Other keys are ignored.
 */
class DownstreamDispatcher(private val moshi: MoshiProvider) {
    /**
     * Pairs a type's adapter with its handler, so both share the same T.
     */
    private class Registration<T>(val messageType: MessageType<T>, val handler: (T) -> Unit)

    /**
     * Keyed by MessageType.type. It is a concurrent map, so register and handle may run on
     * different threads.
     */
    private val handlers = ConcurrentHashMap<Int, Registration<*>>()

    /**
     * A second registration for the same type number replaces the first.
     */
    fun <T> register(messageType: MessageType<T>, handler: (T) -> Unit) {
        handlers[messageType.type] = Registration(messageType, handler)
    }

    /**
     * Parses and handles every message of [parcel]. Unknown types and failing handlers are logged;
     * if any message could not be parsed, the others are handled and then [ParcelParseException] is
     * thrown.
     */
    fun handle(parcel: Map<String, Any?>, parcelId: String?) {
        // Keys must match the whole pattern: "t12" is taken, while "type" and "t1x" are not.
        val keys = parcel.keys.filter { TYPE_KEY.matches(it) }
        // A parcel without any such key fails at once. Keys that have no handler do not count as a
        // failure.
        if (keys.isEmpty()) throw ParcelParseException("Parcel $parcelId holds no messages")
        var failure: ParcelParseException? = null
        for (key in keys) {
            // Drops the leading 't', e.g. "t12" gives type 12.
            val type = key.substring(1).toInt()
            val registration = handlers[type]
            if (registration == null) {
                Logger.warn("Messaging", "No handler for downstream message type", "Type" to type, "Parcel Id" to parcelId)
                continue
            }
            try {
                dispatch(registration, parcel[key])
            } catch (e: ParcelParseException) {
                Logger.errorWithThrowable("Messaging", "Parsing downstream message failed", e,
                    "Type" to type, "Parcel Id" to parcelId)
                // Only the first failure is kept and rethrown; later ones are only logged.
                failure = failure ?: e
            }
        }
        // Thrown after the loop, so every other type in the parcel has already been handled.
        failure?.let { throw it }
    }

    private fun <T> dispatch(registration: Registration<T>, raw: Any?) {
        val messages = try {
            // A string is first read as JSON through the provider's adapter for Any, which turns
            // it into the maps and lists that fromJsonValue takes. Other values are used as given.
            val value = if (raw is String) moshi.fromClass(Any::class.java).fromJson(raw) else raw
            val adapter = registration.messageType.adapterProvider(moshi.moshi)
            (if (value is List<*>) value else listOf(value)).map {
                // A null entry, or one the adapter reads as null, fails the whole value.
                adapter.fromJsonValue(it) ?: throw ParcelParseException("Null message")
            }
        } catch (e: ParcelParseException) {
            // Rethrown as it is, so the next catch does not wrap it a second time.
            throw e
        } catch (e: Exception) {
            // Any other parse error, e.g. a malformed JSON string, becomes a ParcelParseException
            // carrying the type number.
            throw ParcelParseException("Message of type ${registration.messageType.type} could not be parsed", e)
        }
        // Handlers run only once every message of this value has parsed, so one bad element means
        // none of that type are handled. A throwing handler does not stop the handlers after it.
        messages.forEach {
            try {
                registration.handler(it)
            } catch (e: Exception) {
                UnhandledErrorLogger(e)
            }
        }
    }

    companion object {
        /**
         * A 't' followed by one or more digits.
         */
        private val TYPE_KEY = Regex("t\\d+")
    }
}
