/*
 * Fills an aggregated log entry for successful sends with the parcel count, collected ids and
 * total message count.
 */
package app.messaging.upstream

import app.logging.Logger.AggregatedEntry

object ParcelsSentReporter : (AggregatedEntry) -> Unit {

    override fun invoke(aggregated: AggregatedEntry) {

        aggregated.setMessage("${aggregated.entries.size} Parcels successfully sent")

        val ids = aggregated.entries.map { it.data["Id"] }

        aggregated.putData("Parcel Ids", ids)

        // A missing or non-Int "Message Count" adds zero.
        val messageCount = aggregated.entries.map { it.data["Message Count"] as? Int ?: 0 }.sum()

        aggregated.putData("Total Messages", messageCount)
    }
}
