/*
 * Checks a response string, possibly using config, and may fail with an I/O error or an
 * interruption.
 */
package app.config

import java.io.IOException

interface ResponseValidator {
    @Throws(IOException::class, InterruptedException::class)
    fun isValid(response: String, configService: ConfigService): Boolean
}
