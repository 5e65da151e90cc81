package app.messaging.fcm

import app.config.MoshiProvider
import app.messaging.Parcel
import app.messaging.upstream.UpstreamMessenger
import app.rx.ops.PublishRelay
import com.google.firebase.messaging.RemoteMessage
import com.squareup.moshi.JsonAdapter
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate

class FcmMessaging(
        val postOffice: UpstreamMessenger,
        val moshi: MoshiProvider,
        val fcmInboundCourier: FcmInboundCourier,
        val fcmServiceManager: FcmServiceManager
) {
    /**
     * Receives the ParcelSent and ParcelSendFailed events, which ParcelIdPredicate can match by
     * id.
     */
    val messageRelay = PublishRelay.create<MessageEvent>()

    /**
     * Both adapters are built on first use, not at construction.
     */
    internal val parcelAdapter: JsonAdapter<Parcel> by lazy { moshi.fromClass(Parcel::class.java) }
    internal val anyAdapter: JsonAdapter<Any> by lazy { moshi.fromClass(Any::class.java) }

    class NoOpConsumer<T> : Consumer<T> {
        override fun accept(t: T) {
            // no op
        }

        companion object {
            /**
             * A single shared instance that serves any element type, since accept ignores its
             * input.
             */
            val NO_OP = NoOpConsumer<Any>()
        }
    }

    class SendConsumer(private val messaging: FcmMessaging, private val message: RemoteMessage) : Consumer<Any> {
        override fun accept(t: Any) {
            // The emitted value is ignored, so every call sends the same message again.
            messaging.fcmServiceManager.service().send(message)
        }
    }

    class ParcelIdPredicate(private val message: RemoteMessage) : Predicate<MessageEvent> {
        override fun test(t: MessageEvent): Boolean {
            // Falls back to "message_id" when "google.message_id" is absent. When both are
            // missing, only events whose id is null match.
            return t.id == (message.b.getString("google.message_id")
                    ?: message.b.getString("message_id"))
        }
    }
}
