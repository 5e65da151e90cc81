package c.a.a.util

import com.squareup.moshi.JsonQualifier

/**
 * JSON qualifier annotation.
 */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Hours
