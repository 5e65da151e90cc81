/*
 * Builds the GSM cell array JSON adapter from a given Moshi instance and exposes it as a plain
 * function object.
 */
package collection.scheduler.cell

import co.brimevio.plus.datalytics.messages.upstream.CellArrayGSMJsonAdapter
import com.squareup.moshi.Moshi

object GsmCellArrayFactory : Function1<Moshi, CellArrayGSMJsonAdapter> {
    override fun invoke(moshi: Moshi): CellArrayGSMJsonAdapter {
        return CellArrayGSMJsonAdapter(moshi)
    }
}
