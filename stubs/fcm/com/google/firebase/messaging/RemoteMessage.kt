/*
 * A plain value, not Parcelable like FCM's; build copies the data map.
 */
package com.google.firebase.messaging

/**
 * Stand-in for FCM's RemoteMessage: the members the SDK calls (to, messageId, data, ttl, Builder).
 */
class RemoteMessage private constructor(
    val to: String?,
    val messageId: String?,
    val data: Map<String, String>,
    val ttl: Int
) {
    override fun toString() = "RemoteMessage(to=$to, messageId=$messageId, data=$data)"

    class Builder(private val to: String) {
        private val data = linkedMapOf<String, String>()
        private var messageId: String? = null
        private var ttl = 0

        fun setMessageId(id: String) = apply { messageId = id }
        fun setData(values: Map<String, String>) = apply { data.clear(); data.putAll(values) }
        fun addData(key: String, value: String?) = apply { if (value == null) data.remove(key) else data[key] = value }
        fun setTtl(seconds: Int) = apply { ttl = seconds }
        fun build() = RemoteMessage(to, messageId, LinkedHashMap(data), ttl)
    }
}
