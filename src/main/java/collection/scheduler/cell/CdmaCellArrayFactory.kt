/*
 * Builds the CDMA cell array JSON adapter from a given Moshi instance and exposes it as a plain
 * function object.
 */
package collection.scheduler.cell

import co.brimevio.plus.datalytics.messages.upstream.CellArrayCDMAJsonAdapter
import com.squareup.moshi.Moshi

object CdmaCellArrayFactory : Function1<Moshi, CellArrayCDMAJsonAdapter> {
    override fun invoke(moshi: Moshi): CellArrayCDMAJsonAdapter {
        return CellArrayCDMAJsonAdapter(moshi)
    }
}
