/*
 * Wraps RandomUtils.randomString with a fixed length of 12; each call returns a new string.
 */
package app.util

import c.a.a.util.RandomUtils

/** Random names, e.g. for a download whose file name is unknown. */
object RandomStrings {
    private const val LENGTH = 12

    fun generate(): String = RandomUtils.randomString(LENGTH)
}
