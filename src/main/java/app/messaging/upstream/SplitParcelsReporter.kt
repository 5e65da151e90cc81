/*
 * Fills an aggregated log entry for parcels being split, with their count and the original parcel
 * id read from each entry.
 */
package app.messaging.upstream

import app.logging.Logger.AggregatedEntry

object SplitParcelsReporter : (AggregatedEntry) -> Unit {

    override fun invoke(aggregated: AggregatedEntry) {

        aggregated.setMessage("Splitting ${aggregated.entries.size} large parcels in to smaller parcels")

        val ids = aggregated.entries.map { it.data["Original Parcel Id"] }

        aggregated.putData("Original Parcel Ids", ids)
    }
}
