/*
 * Holds the scheduling settings each task exposes; subclasses must give network type and worker
 * class, and the rest have defaults.
 */
package app.work.task

import c.a.a.util.Duration
import app.sdk.core.base.SdkConfig
import kotlin.reflect.KClass

abstract class BaseTask {

    open val schedule: Duration? get() = null
    open val backoffPolicy: androidx.work.BackoffPolicy? get() = null
    /**
     * -1 is the same value RetryLimitMapper reads as no attempt limit.
     */
    open val maxAttempts: Int get() = -1

    abstract val taskType: androidx.work.NetworkType

    abstract val taskClass: KClass<out WorkerTask>

    open val tag: String? get() = null

    lateinit var brimevioConfig: SdkConfig
}
