/*
 * Builds the WCDMA cell array JSON adapter from a given Moshi instance and exposes it as a plain
 * function object.
 */
package collection.scheduler.cell

import co.brimevio.plus.datalytics.messages.upstream.CellArrayWCDMAJsonAdapter
import com.squareup.moshi.Moshi

object WcdmaCellArrayFactory : Function1<Moshi, CellArrayWCDMAJsonAdapter> {
    override fun invoke(moshi: Moshi): CellArrayWCDMAJsonAdapter {
        return CellArrayWCDMAJsonAdapter(moshi)
    }
}
