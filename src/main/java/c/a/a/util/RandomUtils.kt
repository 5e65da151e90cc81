/*
 * Holds a shared Random for nextRandomInt; randomString draws length characters from chars with a
 * fresh Random, giving an empty string when length is below 1.
 */
package c.a.a.util

import java.util.Random

/**
 * Random object
 */
object RandomUtils {
    val random = Random()
    fun randomString(length: Int): String {
        val sb = StringBuilder()
        val rnd = Random()

        for (i in 1..length) {
            sb.append(chars[rnd.nextInt(chars.length)])
        }

        return sb.toString()
    }

    fun nextRandomInt(): Int {
        return random.nextInt()
    }

    private const val chars = "abcdefghijklmnopqrstuvxyz0123456789"
}
