/*
 * Builds the adapter for cell arrays of unknown type from a given Moshi instance and exposes it as
 * a plain function object.
 */
package collection.scheduler.cell

import co.brimevio.plus.datalytics.messages.upstream.CellArrayUnknownJsonAdapter
import com.squareup.moshi.Moshi

object UnknownCellArrayFactory : Function1<Moshi, CellArrayUnknownJsonAdapter> {
    override fun invoke(moshi: Moshi): CellArrayUnknownJsonAdapter {
        return CellArrayUnknownJsonAdapter(moshi)
    }
}
