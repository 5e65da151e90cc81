package app.datalytics

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import app.logging.Logger
import app.messaging.upstream.ParcelStatus
import app.messaging.upstream.UpstreamMessenger
import app.messaging.upstream.BaseParcel
import app.sdk.core.collection.Collectable
import c.a.a.util.WifiNetwork
import co.brimevio.plus.datalytics.messages.upstream.CellArray
import co.brimevio.plus.datalytics.messages.upstream.CellArrayCDMA
import co.brimevio.plus.datalytics.messages.upstream.CellArrayGSM
import co.brimevio.plus.datalytics.messages.upstream.CellArrayLTE
import co.brimevio.plus.datalytics.messages.upstream.CellArrayUnknown
import co.brimevio.plus.datalytics.messages.upstream.CellArrayWCDMA
import co.brimevio.plus.datalytics.messages.upstream.CellInfoMessage
import co.brimevio.plus.datalytics.messages.upstream.WifiListMessage
import io.reactivex.Completable

/** Collects a [Collectable] and sends the result upstream with the given priority. */
class CollectionRequests(
        private val context: Context,
        private val telephonyManager: TelephonyManager?,
        private val postOffice: UpstreamMessenger
) {
    /** Nothing is sent when there is nothing to report (no cells or networks, or no permission). */
    fun collect(collectable: Collectable, sendPriority: ParcelStatus): Completable = Completable.fromAction {
        val message: BaseParcel<*>? = when (collectable) {
            Collectable.CELL_INFO -> cells().takeIf { it.isNotEmpty() }?.let { CellInfoMessage(it) }
            Collectable.WIFI_LIST -> wifis().takeIf { it.isNotEmpty() }?.let { WifiListMessage(it) }
        }
        if (message == null) {
            Logger.debugWithTags("Datalytics", "Collection", "Nothing collected", "Collectable" to collectable.id)
        } else {
            postOffice.sendMessage(message, sendPriority)
            Logger.debugWithTags("Datalytics", "Collection", "Data collected", "Collectable" to collectable.id)
        }
    }

    @SuppressLint("MissingPermission")
    fun cells(): List<CellArray> = try {
        telephonyManager?.allCellInfo.orEmpty().map(::toCellArray)
    } catch (e: SecurityException) {
        Logger.warnWithTags("Datalytics", "Collection", "No permission to read cell info")
        emptyList()
    }

    @Suppress("DEPRECATION")
    internal fun wifis(): List<WifiNetwork> = try {
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?)
                ?.scanResults.orEmpty().map { WifiNetwork(it.SSID, it.BSSID, it.level) }
    } catch (e: SecurityException) {
        Logger.warnWithTags("Datalytics", "Collection", "No permission to read wifi networks")
        emptyList()
    }

    @Suppress("DEPRECATION")
    private fun toCellArray(cell: CellInfo): CellArray = when (cell) {
        is CellInfoGsm -> cell.cellIdentity.let { id: CellIdentityGsm ->
            CellArrayGSM(cell.isRegistered, id.cid.known(), id.lac.known(), id.mccString, id.mncString,
                    id.arfcn.known(), cell.cellSignalStrength.dbm.known(), cell.cellSignalStrength.level)
        }
        is CellInfoCdma -> cell.cellIdentity.let {
            CellArrayCDMA(cell.isRegistered, it.networkId.known(), it.systemId.known(), it.basestationId.known(),
                    cell.cellSignalStrength.dbm.known(), cell.cellSignalStrength.level)
        }
        is CellInfoLte -> cell.cellIdentity.let { id: CellIdentityLte ->
            CellArrayLTE(cell.isRegistered, id.ci.known(), id.pci.known(), id.tac.known(), id.mccString,
                    id.mncString, id.earfcn.known(), cell.cellSignalStrength.dbm.known(), cell.cellSignalStrength.level)
        }
        is CellInfoWcdma -> cell.cellIdentity.let { id: CellIdentityWcdma ->
            CellArrayWCDMA(cell.isRegistered, id.cid.known(), id.lac.known(), id.psc.known(), id.mccString,
                    id.mncString, cell.cellSignalStrength.dbm.known(), cell.cellSignalStrength.level)
        }
        else -> CellArrayUnknown(cell.isRegistered, cell.javaClass.simpleName,
                cell.cellSignalStrength.dbm.known(), cell.cellSignalStrength.level)
    }

    /** CellInfo.UNAVAILABLE (Int.MAX_VALUE) becomes null. */
    private fun Int.known() = takeIf { it != Int.MAX_VALUE }
}
