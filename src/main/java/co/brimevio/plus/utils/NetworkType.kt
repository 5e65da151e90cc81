/*
 * Connection kinds with a Moshi adapter that writes lower-case names and reads any letter case.
 */
package co.brimevio.plus.utils

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/** The device's current connection, written in JSON by its lower-case name. */
enum class NetworkType {
    NONE, WIFI, MOBILE, UNKNOWN;

    class Adapter {
        @ToJson
        fun toJson(type: NetworkType): String = type.name.toLowerCase()

        @FromJson
        fun fromJson(json: String): NetworkType =
                values().firstOrNull { it.name.equals(json, true) } ?: UNKNOWN
    }
}
