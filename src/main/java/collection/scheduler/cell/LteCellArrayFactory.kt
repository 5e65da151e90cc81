/*
 * Builds the LTE cell array JSON adapter from a given Moshi instance and exposes it as a plain
 * function object.
 */
package collection.scheduler.cell

import co.brimevio.plus.datalytics.messages.upstream.CellArrayLTEJsonAdapter
import com.squareup.moshi.Moshi

object LteCellArrayFactory : Function1<Moshi, CellArrayLTEJsonAdapter> {
    override fun invoke(moshi: Moshi): CellArrayLTEJsonAdapter {
        return CellArrayLTEJsonAdapter(moshi)
    }
}
