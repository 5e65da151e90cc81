/*
 * An Rx Action that, when run, writes a tag map to the user tracker on the main scheduler. On
 * success it logs, sends the tags upstream and then notifies the callback. On failure it only
 * logs.
 */
package app.topic

import app.config.RxSchedulers
import app.di.BrimevioComponent
import app.logging.Logger
import io.reactivex.Completable
import io.reactivex.functions.Action

class TagsUpdater(
    private val brimevioComponent: BrimevioComponent,
    private val tags: Map<String, String>,
    private val callback: PushManager.Callback
) : Action {

    override fun run() {
        val tagStore = brimevioComponent.userTracker()
        // If updateTags throws, doOnError logs the failure and the empty error consumer swallows
        // it. Neither addTagsToUpstream nor the callback runs in that case.
        Completable.fromCallable { tagStore.updateTags(tags) }
            .subscribeOn(RxSchedulers.mainScheduler)
            .observeOn(RxSchedulers.mainScheduler)
            .doOnSubscribe { Logger.debug("Tags", "Update requested", "Tags" to tags) }
            .doOnError {
                Logger.errorThrowableOnly("Tags", it, "Tags" to tags)
            }
            .doOnComplete { Logger.info("Tags", "Tags added", "Tags" to tags) }
            .doOnComplete { tagStore.addTagsToUpstream(tags) }
            .subscribe({ PushManager.notifyCallback(callback) }, { /* logged by doOnError */ })
    }
}
