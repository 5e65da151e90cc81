/*
 * Serializes the cell and wifi scan messages. Each parcel base gets a function that takes a Moshi,
 * adds this code's adapter for the element type to a builder derived from it, and builds the
 * generated message adapter on the result. CellArrayAdapter.FACTORY supplies the adapter that
 * routes each CellArray to a per-radio adapter, and WifiNetworkJson turns each network into a
 * plain map and back.
 */
package co.brimevio.plus.datalytics.messages.upstream

import app.messaging.upstream.BaseParcel
import c.a.a.util.WifiNetwork
import collection.scheduler.cell.CdmaCellArrayFactory
import collection.scheduler.cell.GsmCellArrayFactory
import collection.scheduler.cell.LteCellArrayFactory
import collection.scheduler.cell.UnknownCellArrayFactory
import collection.scheduler.cell.WcdmaCellArrayFactory
import com.squareup.moshi.FromJson
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson

/** The cells the device sees, each written by the adapter of its radio type. */
@JsonClass(generateAdapter = true)
class CellInfoMessage(@Json(name = "cells") val cells: List<CellArray>)
    : BaseParcel<CellInfoMessage>(80, { CellInfoMessageJsonAdapter(it.newBuilder().add(CellArrayAdapter.FACTORY).build()) })

/** Wifi networks found by the last scan. */
@JsonClass(generateAdapter = true)
internal class WifiListMessage(@Json(name = "wifis") val wifis: List<WifiNetwork>)
    : BaseParcel<WifiListMessage>(81, { WifiListMessageJsonAdapter(it.newBuilder().add(WifiNetworkJson).build()) })

/** Picks the CellArray*JsonAdapter by the cell's class when writing and by its "type" when reading. */
class CellArrayAdapter(private val moshi: Moshi) : JsonAdapter<CellArray>() {
    // Dispatches on the runtime class and builds a new per-radio adapter on every call.
    override fun toJson(writer: JsonWriter, value: CellArray?) {
        when (value) {
            null -> writer.nullValue()
            is CellArrayGSM -> GsmCellArrayFactory(moshi).toJson(writer, value)
            is CellArrayCDMA -> CdmaCellArrayFactory(moshi).toJson(writer, value)
            is CellArrayLTE -> LteCellArrayFactory(moshi).toJson(writer, value)
            is CellArrayWCDMA -> WcdmaCellArrayFactory(moshi).toJson(writer, value)
            is CellArrayUnknown -> UnknownCellArrayFactory(moshi).toJson(writer, value)
        }
    }

    override fun fromJson(reader: JsonReader): CellArray? {
        // peekJson reads a copy of the next value without advancing the reader, so the chosen
        // adapter still reads the whole object. A non-object value, or a missing or unlisted type
        // such as {"type":"x"}, falls back to the unknown-cell adapter.
        val type = (reader.peekJson().readJsonValue() as? Map<*, *>)?.get("type")
        return when (type) {
            "gsm" -> GsmCellArrayFactory(moshi)
            "cdma" -> CdmaCellArrayFactory(moshi)
            "lte" -> LteCellArrayFactory(moshi)
            "wcdma" -> WcdmaCellArrayFactory(moshi)
            else -> UnknownCellArrayFactory(moshi)
        }.fromJson(reader)
    }

    companion object {
        /**
         * Returns an adapter only when the requested type is exactly CellArray; null lets Moshi
         * try its other factories.
         */
        val FACTORY = JsonAdapter.Factory { type, _, moshi ->
            if (type == CellArray::class.java) CellArrayAdapter(moshi) else null
        }
    }
}

internal object WifiNetworkJson {
    @ToJson fun toJson(wifi: WifiNetwork) = mapOf("ssid" to wifi.ssid, "mac" to wifi.mac, "level" to wifi.level)
    /**
     * Untyped map reading gives JSON numbers as Double, so level goes through Number: -67.0
     * becomes -67. A missing ssid, mac or level makes its cast throw.
     */
    @FromJson fun fromJson(json: Map<String, Any?>) =
            WifiNetwork(json["ssid"] as String, json["mac"] as String, (json["level"] as Number).toInt())
}
