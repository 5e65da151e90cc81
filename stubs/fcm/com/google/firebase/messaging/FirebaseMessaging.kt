/*
 * Keeps one process-wide instance, reachable only once FirebaseApp is initialized, that records
 * sends and topics in memory. Every Task it returns is already complete, whereas FCM's token and
 * topic Tasks complete only after a round trip to Google services.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.Collections
import java.util.UUID

/**
 * Stand-in for Firebase Cloud Messaging (the push server and the phone's Google services): only the
 * members the SDK calls. Nothing leaves the process; upstream sends and topic subscriptions are
 * recorded so a run can read them back: [sent] (every RemoteMessage passed to send, in order) and
 * [topics] (the topics currently subscribed). Delivery callbacks (FcmService.onMessageSent /
 * onSendError / onMessageReceived / onNewToken) are made by whoever drives the run.
 */
class FirebaseMessaging private constructor() {
    val sent: MutableList<RemoteMessage> = Collections.synchronizedList(mutableListOf())
    val topics: MutableSet<String> = Collections.synchronizedSet(linkedSetOf())

    /** The device's registration token: one per process, like one app install; a run may set a new one. */
    @Volatile
    var currentToken: String = UUID.randomUUID().toString().replace("-", "")

    val token: Task<String> get() = Tasks.forResult(currentToken)

    fun send(message: RemoteMessage) {
        require(!message.to.isNullOrEmpty()) { "Missing 'to'" }
        sent.add(message)
    }

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(checkTopic(topic))
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        topics.remove(checkTopic(topic))
        return Tasks.forResult(null)
    }

    /** Same rule as FCM: a "/topics/" prefix is dropped, the rest must match [TOPIC_PATTERN]. */
    private fun checkTopic(topic: String): String {
        val name = topic.removePrefix("/topics/")
        require(TOPIC_PATTERN.matches(name)) { "Invalid topic name: $topic does not match the allowed format ${TOPIC_PATTERN.pattern}." }
        return name
    }

    companion object {
        private val TOPIC_PATTERN = Regex("[a-zA-Z0-9-_.~%]{1,900}")
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging {
            FirebaseApp.getInstance()
            return shared
        }
    }
}

/** Stand-in for FCM's upstream send error; codes as in FCM. */
class SendException(val errorCode: Int, message: String? = null) : Exception(message) {
    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_INVALID_PARAMETERS = 1
        const val ERROR_SIZE = 2
        const val ERROR_TTL_EXCEEDED = 3
        const val ERROR_TOO_MANY_MESSAGES = 4
    }
}
