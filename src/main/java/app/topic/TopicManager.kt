/*
 * Subscribes and unsubscribes FCM topics, records the subscribed names in a preference-backed
 * stored set, and reports each completed change upstream as a TopicStatusMessage. Status 0 means
 * subscribed and 1 means unsubscribed. Both methods return cold Completables, so nothing happens
 * until the caller subscribes. On completion the order is: log, update storage, then send the
 * status message. On failure only the error is logged, and storage and upstream stay untouched.
 */
package app.topic

import app.config.RxSchedulers
import app.messaging.upstream.UpstreamMessenger
import app.messaging.fcm.TopicStatusMapper
import app.messaging.fcm.TopicSubscribeEmitter
import app.messaging.fcm.TopicUnsubscribeEmitter
import app.messaging.fcm.TopicUnsubscribeStatusMapper
import c.a.a.util.PreferenceStore
import app.logging.Logger
import co.brimevio.plus.TopicSubscriptionException
import co.brimevio.plus.messages.upstream.TopicStatusMessage
import co.brimevio.plus.messaging.fcm.FcmTopicSubscriber
import io.reactivex.Completable

class TopicManager(
    private val fcmTopicSubscriber: FcmTopicSubscriber,
    private val postOffice: UpstreamMessenger,
    private val appManifest: AppManifest,
    brimevioStorage: PreferenceStore
) {

    /**
     * Persisted under the key "subscribed_topics", so the set survives restarts.
     */
    private val topicStorage = brimevioStorage.createStoredSet("subscribed_topics", String::class.java)

    /**
     * This is the same object as topicStorage, not a copy, so it reflects later add and remove
     * calls.
     */
    val topics: Set<String> = topicStorage

    fun subscribe(topic: String, prependAppId: Boolean): Completable {
        // The app id is added as a suffix: topic "news" with app id "abc" becomes "news_abc". This
        // requires readManifest to have set appId.
        val topicName = if (prependAppId) appendAppId(topic) else topic
        // The Firebase check runs when subscribe() is called, not when the Completable is
        // subscribed to. In the uninitialized case the chain errors at once.
        val fcmSubscribe = if (!fcmTopicSubscriber.fcmServiceManager.isFirebaseInitialized)
            Completable.error(
                FcmTopicSubscriber.FcmSubscriptionException(
                    "Cannot subscribe FCM to topic, Firebase has not " +
                            "been initialized",
                    null
                )
            )
        else
            Completable
                .create(TopicSubscribeEmitter(fcmTopicSubscriber, topicName))
                .subscribeOn(RxSchedulers.ioScheduler)
                .doOnSubscribe(TopicStatusMapper(topicName))

        // Merging a one-item list completes when the FCM subscribe completes, and fails with its
        // error otherwise.
        return Completable.merge(
            listOf(
                fcmSubscribe
            )
        )
            .subscribeOn(RxSchedulers.ioScheduler)
            .observeOn(RxSchedulers.mainScheduler)
            .doOnSubscribe { Logger.debug("Topic", "Subscribing to topic $topicName") }
            .doOnError {
                // Wraps the cause in a TopicSubscriptionException for logging only. Downstream
                // still receives the original error.
                Logger.errorThrowableOnly(
                    "Topic",
                    TopicSubscriptionException("Subscribing to topic failed in at least one of the couriers", it),
                    "Topic" to topicName
                )
            }
            .doOnComplete { Logger.info("Topic", "Successfully subscribed to topic $topicName") }
            .doOnComplete { topicStorage.add(topicName) }
            .doOnComplete {
                // Runs last, after the topic is stored.
                postOffice.sendMessage(
                    TopicStatusMessage(topicName, 0)
                )
            }
    }

    private fun appendAppId(topic: String): String {
        // With a blank topic the result is just "_" followed by the app id.
        return topic + "_" + appManifest.appId
    }

    fun unsubscribe(topic: String, prependAppId: Boolean): Completable {
        // Uses the same suffix rule as subscribe, so both calls must pass the same prependAppId
        // value to target one topic name.
        val topicName = if (prependAppId) appendAppId(topic) else topic
        // As in subscribe, Firebase readiness is checked eagerly at call time.
        val fcmUnsubscribe = if (!fcmTopicSubscriber.fcmServiceManager.isFirebaseInitialized)
            Completable.error(
                FcmTopicSubscriber.FcmSubscriptionException(
                    "Cannot unsubscribe FCM from topic, Firebase has not " +
                            "been initialized",
                    null
                )
            )
        else
            Completable
                .create(TopicUnsubscribeEmitter(fcmTopicSubscriber, topicName))
                .subscribeOn(RxSchedulers.ioScheduler)
                .doOnSubscribe(TopicUnsubscribeStatusMapper(topicName))

        // The outcome follows the single FCM unsubscribe.
        return Completable.merge(
            listOf(
                fcmUnsubscribe
            )
        )
            .subscribeOn(RxSchedulers.ioScheduler)
            .observeOn(RxSchedulers.mainScheduler)
            .doOnSubscribe { Logger.info("Topic", "UnSubscribing from topic", "Topic" to topicName) }
            .doOnError {
                // The wrapper exception is only logged, and subscribers see the original error.
                Logger.errorThrowableOnly(
                    "Topic",
                    TopicSubscriptionException("UnSubscribing from topic failed in at least one of the couriers", it),
                    "Topic" to topicName
                )
            }
            .doOnComplete { Logger.info("Topic", "Successfully unSubscribed from topic $topicName") }
            .doOnComplete { topicStorage.remove(topicName) }
            .doOnComplete {
                // Sent after the topic is removed from storage.
                postOffice.sendMessage(
                    TopicStatusMessage(topicName, 1)
                )
            }
    }
}
