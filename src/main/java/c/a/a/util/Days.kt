package c.a.a.util

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Marker annotation kept at runtime.
 */
@com.squareup.moshi.JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
internal annotation class Days
