/*
 * Adapts FCM topic subscription Tasks to RxJava Completables. The two emitters start their Task
 * when subscribed and pass its outcome through [completeInto], while the two mappers only
 * trace-log the start. Each subscription to the resulting Completable issues a new call to the FCM
 * service.
 */
package app.messaging.fcm

import app.logging.Logger
import co.brimevio.plus.messaging.fcm.FcmTopicSubscriber
import co.brimevio.plus.messaging.fcm.FcmTopicSubscriber.FcmSubscriptionException
import com.google.android.gms.tasks.Task
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.Executor

/** Completes [emitter] when the FCM topic task succeeds, fails it with [failure] otherwise. */
private fun Task<Void>.completeInto(emitter: CompletableEmitter, failure: String) {
    // Runs the listener inline on whatever thread completes the Task, instead of the main thread
    // that a listener without an executor would use. tryOnError drops the error if the subscriber
    // is already gone.
    addOnCompleteListener(Executor { it.run() }) { task ->
        if (task.isSuccessful) emitter.onComplete()
        else emitter.tryOnError(FcmSubscriptionException(failure, task.exception))
    }
}

/** Subscribes FCM to a topic. */
class TopicSubscribeEmitter(private val subscriber: FcmTopicSubscriber, private val topic: String) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        // The topic name is passed to FCM as given.
        subscriber.fcmServiceManager.service().subscribeToTopic(topic)
            .completeInto(emitter, "Subscribing FCM to topic $topic failed")
    }
}

/** Unsubscribes FCM from a topic. */
class TopicUnsubscribeEmitter(private val subscriber: FcmTopicSubscriber, private val topic: String) : CompletableOnSubscribe {
    override fun subscribe(emitter: CompletableEmitter) {
        subscriber.fcmServiceManager.service().unsubscribeFromTopic(topic)
            .completeInto(emitter, "Unsubscribing FCM from topic $topic failed")
    }
}

/** Logs the start of an FCM topic subscription. */
class TopicStatusMapper(private val topic: String) : Consumer<Disposable> {
    /**
     * The Disposable is ignored; only the topic is logged.
     */
    override fun accept(d: Disposable) = Logger.trace("Topic", "Subscribing FCM to topic", "Topic" to topic)
}

/** Logs the start of an FCM topic unsubscription. */
class TopicUnsubscribeStatusMapper(private val topic: String) : Consumer<Disposable> {
    /**
     * Mirrors TopicStatusMapper for the unsubscribe path.
     */
    override fun accept(d: Disposable) = Logger.trace("Topic", "Unsubscribing FCM from topic", "Topic" to topic)
}
