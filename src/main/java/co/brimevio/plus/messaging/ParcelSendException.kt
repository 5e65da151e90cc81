/*
 * Exception that carries only a message and has no cause.
 */
package co.brimevio.plus.messaging

class ParcelSendException(message: String, flag: Byte) : Exception(message, null)
