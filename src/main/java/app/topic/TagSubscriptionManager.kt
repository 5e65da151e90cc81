/*
 * Subscribes to and unsubscribes from tags by sending a subscription message upstream, then
 * mirrors each successful change into a tag store kept in preferences. Both methods return cold
 * Completables, so nothing is sent until a caller subscribes. The send and the callbacks run on
 * the IO scheduler.
 */
package app.topic

import app.config.RxSchedulers
import app.messaging.upstream.UpstreamMessenger
import c.a.a.util.PreferenceStore
import app.logging.Logger
import co.brimevio.plus.messages.upstream.TagSubscriptionMessage
import io.reactivex.Completable

class TagSubscriptionManager(val postOffice: UpstreamMessenger, brimevioStorage: PreferenceStore) {
    val tagStore = brimevioStorage.timedMap("added_tags", String::class.java)

    fun getTags(): Map<String, String> = tagStore

    /**
     * Sends the tags upstream and stores them once the send completes; on failure the store is
     * left unchanged. Runs on the IO scheduler.
     */
    fun subscribe(tags: Map<String, String>): Completable {
        // Completion actions run in the order they are chained, so the success log comes before
        // the tags are stored.
        return Completable.fromCallable(TagSubscribeCallable(this, tags))
                .subscribeOn(RxSchedulers.ioScheduler)
                .observeOn(RxSchedulers.ioScheduler)
                .doOnSubscribe(SubscribeStartLogger(tags))
                .doOnError(SubscribeErrorLogger(tags))
                .doOnComplete(SubscribeSuccessLogger(tags))
                .doOnComplete(TagStoreAddAction(this, tags))
    }

    fun unsubscribe(tags: List<String>) : Completable {
        // Tags leave the store only after the send completes, so an error leaves the stored tags
        // in place.
        return Completable.fromCallable {
            postOffice.sendMessage(TagSubscriptionMessage(unsubscribeTopics = tags))
        }
                .subscribeOn(RxSchedulers.ioScheduler)
                .observeOn(RxSchedulers.ioScheduler)
                .doOnSubscribe { Logger.debug("Tag", "UnSubscribing from tags $tags") }
                .doOnError { e -> Logger.errorWithThrowable("Tag", "UnSubscribing from tags failed", e, "Tags" to tags) }
                .doOnComplete {
                    Logger.info("Tag",
                            "Successfully Unsubscribed from tags $tags")
                }
                .doOnComplete { tags.forEach { tagStore.remove(it) } }
    }
}
