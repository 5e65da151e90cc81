/*
 * Per-radio cell records sent upstream, each serialised by its own generated Moshi adapter. Every
 * record says whether the device is registered on the cell, and gives the cell's signal in dBm,
 * its level, and a type string fixed by a default for each class, so readers of the JSON know
 * which fields to expect. Identifiers that were not available are null.
 */
package co.brimevio.plus.datalytics.messages.upstream

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** One cell the device sees, by radio type; unknown values are null. */
sealed interface CellArray {
    /**
     * Constant for each class: gsm, cdma, lte, wcdma or unknown. It is a constructor parameter, so
     * the generated adapter writes it into the JSON.
     */
    val type: String
}

/**
 * GSM cell: cid and lac identify it within its mcc and mnc, and arfcn is its channel number.
 */
@JsonClass(generateAdapter = true)
data class CellArrayGSM(
        @Json(name = "registered") val registered: Boolean,
        @Json(name = "cid") val cid: Int?,
        @Json(name = "lac") val lac: Int?,
        @Json(name = "mcc") val mcc: String?,
        @Json(name = "mnc") val mnc: String?,
        @Json(name = "arfcn") val arfcn: Int?,
        @Json(name = "dbm") val dbm: Int?,
        @Json(name = "level") val level: Int,
        @Json(name = "type") override val type: String = "gsm"
) : CellArray

/**
 * CDMA cell, identified by its network, system and base station ids instead of mcc and mnc.
 */
@JsonClass(generateAdapter = true)
data class CellArrayCDMA(
        @Json(name = "registered") val registered: Boolean,
        @Json(name = "network_id") val networkId: Int?,
        @Json(name = "system_id") val systemId: Int?,
        @Json(name = "basestation_id") val basestationId: Int?,
        @Json(name = "dbm") val dbm: Int?,
        @Json(name = "level") val level: Int,
        @Json(name = "type") override val type: String = "cdma"
) : CellArray

/**
 * LTE cell: ci and tac locate it, pci is its physical cell id and earfcn its channel number.
 */
@JsonClass(generateAdapter = true)
data class CellArrayLTE(
        @Json(name = "registered") val registered: Boolean,
        @Json(name = "ci") val ci: Int?,
        @Json(name = "pci") val pci: Int?,
        @Json(name = "tac") val tac: Int?,
        @Json(name = "mcc") val mcc: String?,
        @Json(name = "mnc") val mnc: String?,
        @Json(name = "earfcn") val earfcn: Int?,
        @Json(name = "dbm") val dbm: Int?,
        @Json(name = "level") val level: Int,
        @Json(name = "type") override val type: String = "lte"
) : CellArray

/**
 * WCDMA cell: cid and lac work as they do for GSM, and psc is its primary scrambling code.
 */
@JsonClass(generateAdapter = true)
data class CellArrayWCDMA(
        @Json(name = "registered") val registered: Boolean,
        @Json(name = "cid") val cid: Int?,
        @Json(name = "lac") val lac: Int?,
        @Json(name = "psc") val psc: Int?,
        @Json(name = "mcc") val mcc: String?,
        @Json(name = "mnc") val mnc: String?,
        @Json(name = "dbm") val dbm: Int?,
        @Json(name = "level") val level: Int,
        @Json(name = "type") override val type: String = "wcdma"
) : CellArray

/** A radio type without its own fields (e.g. NR, TD-SCDMA); [radio] is its CellInfo class name. */
@JsonClass(generateAdapter = true)
data class CellArrayUnknown(
        @Json(name = "registered") val registered: Boolean,
        @Json(name = "radio") val radio: String,
        @Json(name = "dbm") val dbm: Int?,
        @Json(name = "level") val level: Int,
        @Json(name = "type") override val type: String = "unknown"
) : CellArray
