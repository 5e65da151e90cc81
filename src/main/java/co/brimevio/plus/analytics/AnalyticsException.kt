package co.brimevio.plus.analytics

/**
 * Error in the analytics part of the SDK; [data] carries key-value details for the log.
 */
class AnalyticsException(message: String, vararg val data: Pair<String, Any?>) : Exception(message)
