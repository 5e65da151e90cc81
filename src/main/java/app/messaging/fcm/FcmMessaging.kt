package app.messaging.fcm

import app.config.MoshiProvider
import app.messaging.upstream.ParcelSender
import app.messaging.upstream.UpstreamMessenger
import app.messaging.upstream.UpstreamParcel
import app.rx.ops.PublishRelay
import app.sdk.core.messaging.fcm.FcmServiceManager
import co.brimevio.plus.messaging.ParcelSendingException
import com.google.firebase.messaging.RemoteMessage
import com.squareup.moshi.JsonAdapter
import io.reactivex.Completable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate

class FcmMessaging(
        val postOffice: UpstreamMessenger,
        val moshi: MoshiProvider,
        val fcmInboundCourier: FcmInboundCourier,
        val fcmServiceManager: FcmServiceManager
) : ParcelSender {
    override val courierId = "FCM"

    override val isAvailable: Boolean get() = fcmServiceManager.isFirebaseInitialized

    /**
     * Sends the parcel as one upstream message whose id is the parcel id; each top-level JSON field
     * of the parcel is one data entry (strings as they are, other values as JSON).
     */
    override fun sendParcel(parcel: UpstreamParcel): Completable {
        @Suppress("UNCHECKED_CAST")
        val json = parcelAdapter.toJsonValue(parcel) as Map<String, Any?>
        val message = RemoteMessage.Builder("${fcmServiceManager.senderId}@fcm.googleapis.com")
                .setMessageId(parcel.parcelId)
                .setData(json.mapValues { (_, value) -> value as? String ?: anyAdapter.toJson(value) })
                .setTtl(TTL_SECONDS)
                .build()
        // The parcel is sent as the relay subscription is made; its ack or error comes later.
        return messageRelay.filter(ParcelIdPredicate(message)).firstOrError()
                .doOnSubscribe(SendConsumer(this, message))
                .flatMapCompletable {
                    if (it is ParcelSendFailed) Completable.error(ParcelSendingException("FCM could not send parcel ${it.id}", it.error))
                    else Completable.complete()
                }
    }

    /**
     * Receives the ParcelSent and ParcelSendFailed events, which ParcelIdPredicate can match by
     * id.
     */
    val messageRelay = PublishRelay.create<MessageEvent>()

    /**
     * Both adapters are built on first use, not at construction.
     */
    internal val parcelAdapter: JsonAdapter<UpstreamParcel> by lazy { moshi.fromClass(UpstreamParcel::class.java) }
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
            // A message sent without id matches no event.
            return t.id == message.messageId
        }
    }

    companion object {
        /** Upstream parcels not delivered within a day are dropped by FCM. */
        const val TTL_SECONDS = 86_400
    }
}
