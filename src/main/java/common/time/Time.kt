/*
 * Wraps a Long count of milliseconds or minutes in a Duration.
 */
package common.time

import c.a.a.util.Duration
import java.util.concurrent.TimeUnit

fun Long.milliseconds() = Duration(this, TimeUnit.MILLISECONDS)

fun Long.minutes() = Duration(this, TimeUnit.MINUTES)
