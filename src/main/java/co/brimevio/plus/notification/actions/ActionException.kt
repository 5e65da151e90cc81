package co.brimevio.plus.notification.actions

/** A notification action could not run (no component, no activity for its intent, bad data). */
class ActionException(message: String, cause: Throwable? = null) : Exception(message, cause)
