package co.brimevio.plus.utils

/** Wraps an error that escaped the SDK's own handling. */
class BrimevioUnhandledException(cause: Throwable) : Exception(cause.message, cause)
