/*
 * Fills an aggregated log entry for failed parcel sends with the count, send context, first
 * entry's throwable, parcel ids and summed message counts.
 */
package app.messaging.upstream

import app.logging.Logger.AggregatedEntry

class ParcelFailureReporter(private val sendContext: String) : (AggregatedEntry) -> Unit {

    override fun invoke(aggregated: AggregatedEntry) {

        aggregated.setMessage("Parcel sending failed for ${aggregated.entries.size} parcels with $sendContext")

        val throwable = aggregated.entries[0].throwable

        if (throwable != null) {
            aggregated.setThrowable(throwable)
        }

        val ids = aggregated.entries.map { it.data["Id"] }

        aggregated.putData("Parcel Ids", ids)

        // A missing or non-Int count adds zero, so counts 3 and 5 give 8.
        val messageCount = aggregated.entries.map { it.data["Message Count"] as? Int ?: 0 }.sum()

        aggregated.putData("Total Messages", messageCount)
    }
}
