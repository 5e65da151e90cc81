package co.brimevio.plus.messaging

/** A downstream parcel or one of its messages could not be parsed. */
class ParcelParseException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** A parcel could not be sent by a courier. */
class ParcelSendingException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** A courier refused a parcel for its size. */
class ParcelTooBigException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** A downstream message handler failed. */
class MessageHandlingException(message: String, cause: Throwable? = null) : Exception(message, cause)
