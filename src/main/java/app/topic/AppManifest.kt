/*
 * Holds the SDK settings that readManifest reads from the app's manifest meta-data through an
 * AppInfoProvider. readManifest must run before appId is read, because appId is lateinit and an
 * earlier read throws UninitializedPropertyAccessException. Every boolean key goes through
 * parseBooleanValue. Flags that have a default keep it when their key is absent, while pushEnabled
 * and analyticsEnabled become null.
 */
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
     * Set only by readManifest, which throws instead of leaving it blank. A successful read
     * therefore always leaves a non-blank id.
     */
    lateinit var appId: String
    var debugMode = false

    var logLevel: LogLevel? = null

    /**
     * Nullable boolean with null as default
     */
    private var pushEnabled: Boolean? = null
    /**
     * Null means the manifest had no such key, so callers can tell "not configured" apart from an
     * explicit false.
     */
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
     * Reads the SDK's <meta-data> settings from the app's manifest. The app id is required; a
     * missing or invalid setting throws BrimevioManifestException.
     */
    fun readManifest() {
        // An absent meta-data bundle is treated as empty, so the app id check below throws
        // BrimevioManifestException instead of failing on null.
        val metaData = applicationInfoHelper.getManifestMetaData() ?: Bundle()
        // The raw value is stringified, so a numeric id such as 12345 stored as an Int still
        // works. A blank string counts as missing.
        appId = metaData.get(KEY_APP_ID)?.toString()?.takeIf { it.isNotBlank() }
                ?: throw BrimevioManifestException("Brimevio app id is missing, add the meta-data '$KEY_APP_ID' to the manifest")
        appName = applicationInfoHelper.getApplicationDetail()?.appName
        appVersion = applicationInfoHelper.getVersionName()
        // The current value is the fallback, so a missing key leaves whatever debugMode already
        // held.
        debugMode = parseBooleanValue(metaData, "brimevio_debug_mode") ?: debugMode
        // Bundle.getString yields null for a non-String value, which leaves logLevel null. A
        // String is matched against LogLevel names ignoring case, and an unknown name throws.
        logLevel = metaData.getString("brimevio_log_level")?.let { name ->
            LogLevel.values().firstOrNull { it.name.equals(name, true) }
                    ?: throw BrimevioManifestException("Invalid value for key 'brimevio_log_level' in manifest")
        }
        // Unlike the flags below, this is overwritten with null when the key is absent.
        pushEnabled = parseBooleanValue(metaData, "brimevio_push_enabled")
        analyticsEnabled = parseBooleanValue(metaData, "brimevio_analytics_enabled")
        fcmEnabled = parseBooleanValue(metaData, "brimevio_fcm_enabled") ?: fcmEnabled
        messagingEnabled = parseBooleanValue(metaData, "brimevio_messaging_enabled") ?: messagingEnabled
        locationEnabled = parseBooleanValue(metaData, "brimevio_location_enabled") ?: locationEnabled
        notificationsEnabled = parseBooleanValue(metaData, "brimevio_notifications_enabled") ?: notificationsEnabled
    }

    /**
     * Accepts "1", "yes" and "true" or "0", "no" and "false" in any case, Int 1 or 0, or a
     * Boolean. Any other value throws BrimevioManifestException.
     */
    private fun parseBooleanValue(metaData: Bundle, key: String): Boolean? {
        // Reads the value untyped so the branches below can accept a String, an Int or a Boolean
        // under the same key.
        val value = metaData[key]
        return when (value) {
            is String -> when {
                // Comparison is done on the lowercased text, so "YES" or "True" give true, and "2"
                // falls through to the throw.
                value.toLowerCase() in arrayOf("1", "yes", "true") -> true
                value.toLowerCase() in arrayOf("0", "no", "false") -> false
                else -> throw (BrimevioManifestException("Invalid value for key '$key' in manifest, " +
                                                      "should be either 'true' or 'false'"))
            }
            is Int -> when {
                // Only 1 and 0 are accepted. For example, 2 throws.
                value == 1 -> true
                value == 0 -> false
                else -> throw (BrimevioManifestException("Invalid value for key '$key' in manifest, " +
                                                      "should be either 'true' or 'false'"))
            }
            is Boolean -> value
            // An absent key gives null so the caller's elvis fallback keeps the field's default.
            null -> null
            else -> throw (BrimevioManifestException("Invalid value for key '$key' in manifest, " +
                                                  "should be either 'true' or 'false'"))
        }
    }

    companion object {
        const val KEY_APP_ID = "brimevio_app_id"
    }
}
