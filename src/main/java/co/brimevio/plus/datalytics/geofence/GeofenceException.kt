/*
 * Error raised for geofence work, with an optional cause.
 */
package co.brimevio.plus.datalytics.geofence

class GeofenceException(message: String, cause: Throwable? = null) : Exception(message, cause)
