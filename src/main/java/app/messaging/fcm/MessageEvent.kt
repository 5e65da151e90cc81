/*
 * Models FCM's upstream send outcomes as a closed set of events keyed by parcel id.
 */
package app.messaging.fcm

/** What FCM reported for an upstream parcel, by parcel (message) id. */
sealed class MessageEvent(val id: String)

class ParcelSent(id: String) : MessageEvent(id)

class ParcelSendFailed(id: String, val error: Throwable) : MessageEvent(id)
