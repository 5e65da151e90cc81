package app.topic

import android.os.Bundle
import c.a.a.util.AppInfoProvider
import app.logging.LogLevel
import co.brimevio.plus.BrimevioManifestException

class AppManifest(
        private val applicationInfoHelper: AppInfoProvider
) {
    var appName: String? = null
    var appVersion: String? = null
    /**
     * Reading this before it is set throws UninitializedPropertyAccessException, and topic names
     * with an app id need it.
     */
    lateinit var appId: String
    var debugMode = false

    var logLevel: LogLevel? = null

    /**
     * Nullable boolean with null as default
     */
    private var pushEnabled: Boolean? = null
    var analyticsEnabled: Boolean? = null

    var fcmEnabled = true

    /**
     * Enabled by default
     */
    var messagingEnabled = true

    /**
     * Enabled by default
     */
    var locationEnabled = true

    var notificationsEnabled = true

    /**
     * Accepts "1", "yes" and "true" or "0", "no" and "false" in any case, Int 1 or 0, or a
     * Boolean. Any other value throws BrimevioManifestException.
     */
    private fun parseBooleanValue(metaData: Bundle, key: String): Boolean? {
        val value = metaData[key]
        return when (value) {
            is String -> when {
                value.toLowerCase() in arrayOf("1", "yes", "true") -> true
                value.toLowerCase() in arrayOf("0", "no", "false") -> false
                else -> throw (BrimevioManifestException("Invalid value for key '$key' in manifest, " +
                                                      "should be either 'true' or 'false'"))
            }
            is Int -> when {
                value == 1 -> true
                value == 0 -> false
                else -> throw (BrimevioManifestException("Invalid value for key '$key' in manifest, " +
                                                      "should be either 'true' or 'false'"))
            }
            is Boolean -> value
            // A missing key gives null, so the caller can keep its default.
            null -> null
            else -> throw (BrimevioManifestException("Invalid value for key '$key' in manifest, " +
                                                  "should be either 'true' or 'false'"))
        }
    }
}
