/*
 * Small shared helpers: a seconds Duration, a logging wrapper around a block, and hex encoding.
 */
package shared.ext.common.helpers

import c.a.a.util.Duration
import util.errors.anyExceptions
import java.util.concurrent.TimeUnit

fun ofSeconds(seconds: Int) = Duration(seconds.toLong(), TimeUnit.SECONDS)

/** Runs [block]; an exception it throws is logged instead of reaching the caller. */
fun runBlock(block: () -> Unit) = anyExceptions(block)

/** Lower-case hex digits, two per byte. */
fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
