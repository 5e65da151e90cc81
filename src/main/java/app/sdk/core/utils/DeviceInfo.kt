/*
 * Reads device facts each time they are asked for. Nothing is cached, so networkType reflects the
 * connection at the moment of the call.
 */
package app.sdk.core.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import co.brimevio.plus.utils.NetworkType

/** The device's make, OS and connection; [telephonyManager] is null without telephony. */
class DeviceInfo(private val context: Context, private val telephonyManager: TelephonyManager?) {
    val brand: String? get() = Build.BRAND
    val model: String? get() = Build.MODEL
    /**
     * Falls back to the API level as text, for example "30", when the release name is null.
     */
    val osVersion: String get() = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()
    /**
     * An empty operator name is reported as null.
     */
    val carrierName: String? get() = telephonyManager?.networkOperatorName?.ifEmpty { null }

    @Suppress("DEPRECATION")
    fun networkType(): NetworkType {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return NetworkType.UNKNOWN
        val info = connectivity.activeNetworkInfo
        return when {
            // No active network, or one that is not connected, gives NONE. Types other than Wi-Fi
            // and mobile, such as Ethernet, give UNKNOWN.
            info == null || !info.isConnected -> NetworkType.NONE
            info.type == ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
            info.type == ConnectivityManager.TYPE_MOBILE -> NetworkType.MOBILE
            else -> NetworkType.UNKNOWN
        }
    }
}
