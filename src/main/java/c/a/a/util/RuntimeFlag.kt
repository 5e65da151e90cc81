package c.a.a.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Marker annotation kept at runtime.
 */
@d.f.a.t
@Retention(AnnotationRetention.RUNTIME)
internal annotation class RuntimeFlag
