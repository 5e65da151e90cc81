package app.work.task

import c.a.a.util.Duration
import app.work.SdkConfig
import kotlin.reflect.KClass

abstract class BaseTask {

    open val schedule: Duration? get() = null
    open val backoffPolicy: j.z.a? get() = null
    open val maxAttempts: Int get() = -1

    abstract val taskType: j.z.j_2

    abstract val taskClass: KClass<out WorkerTask>

    open val tag: String? get() = null

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var brimevioConfig: SdkConfig
}
