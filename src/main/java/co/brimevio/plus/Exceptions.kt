package co.brimevio.plus

/** A setting in the app's manifest is missing or has an invalid value. */
class BrimevioManifestException(message: String) : Exception(message)

/** Subscribing or unsubscribing a topic failed. */
class TopicSubscriptionException(message: String, cause: Throwable?) : Exception(message, cause)
