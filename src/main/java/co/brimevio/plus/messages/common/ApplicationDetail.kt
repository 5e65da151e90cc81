package co.brimevio.plus.messages.common

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** An installed app's package, version, installer and signing details. */
@JsonClass(generateAdapter = true)
data class ApplicationDetail(
    @Json(name = "package_name") val packageName: String,
    @Json(name = "version") val versionName: String?,
    @Json(name = "installer") val installer: String,
    @Json(name = "first_install_time") val firstInstallDate: Long,
    @Json(name = "last_update_time") val lastUpdateDate: Long,
    @Json(name = "name") val appName: String,
    @Json(name = "sign") val appSignature: List<String>,
    @Json(name = "hidden_app") val isAppDisabled: Boolean
)
