/*
 * Holds one Wi-Fi network's ssid, mac and level as read-only values.
 */
package c.a.a.util

internal class WifiNetwork(
    val ssid: String,
    val mac: String,
    val level: Int
)
