/*
 * WorkManager task that flushes queued upstream messages: each run looks up the SDK component,
 * injects its own fields from it, and asks the sender to send only when the store holds a Queued
 * message. A missing component ends the run with retry rather than failure. Spec says how the task
 * is enqueued: under a fixed tag, with an optional delay and no network constraint.
 */
package co.brimevio.plus.tasks

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import app.config.ComponentLocator
import app.di.BrimevioComponent
import app.messaging.upstream.UpstreamMessenger
import app.messaging.upstream.UpstreamSender
import app.work.task.AppendingTask
import app.work.task.WorkerTask
import c.a.a.util.Duration
import co.brimevio.plus.messaging.UpstreamMessageState
import io.reactivex.Single
import kotlin.reflect.KClass

/**
 * Sends the post office's queued messages. Its fields are filled by
 * CoreComponent.injectUpstreamSenderTask when it runs; it runs again later while the SDK is not up.
 */
class UpstreamSenderTask : WorkerTask() {
    lateinit var postOffice: UpstreamMessenger
    lateinit var upstreamSender: UpstreamSender

    override fun perform(inputData: Data): Single<ListenableWorker.Result> = Single.fromCallable {
        val component = ComponentLocator.getComponent(BrimevioComponent::class.java)
            ?: return@fromCallable ListenableWorker.Result.retry()
        // Injection has to come before postOffice and upstreamSender are read; both are lateinit
        // and stay unset until this call.
        component.core.injectUpstreamSenderTask(this)
        // Scans every stored message; when none is Queued, the run succeeds without touching the
        // sender.
        if (postOffice.messageStore.all().any { it.state is UpstreamMessageState.Queued }) {
            upstreamSender.sendPending()
        }
        ListenableWorker.Result.success()
    }

    /**
     * One run, after [delay] if given; requests made meanwhile queue behind it. No network needed:
     * FCM keeps upstream messages until the device is online.
     */
    class Spec(private val delay: Duration? = null) : AppendingTask() {
        override val taskType get() = NetworkType.NOT_REQUIRED
        override val taskClass: KClass<out WorkerTask> get() = UpstreamSenderTask::class
        override val tag get() = "brimevio_upstream_sender"
        override val schedule get() = delay
        override val policy get() = ExistingWorkPolicy.APPEND
    }
}
