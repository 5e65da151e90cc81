/*
 * Send priorities. The enum order is what minOf and sorting compare, so reordering the constants
 * changes which signal a restore sends and how parcels are filled.
 */
package app.messaging.upstream

/**
 * How soon a message should leave: IMMEDIATE at once, SOON within seconds, LATE within minutes,
 * WHENEVER with the next parcel that leaves for another reason (or the next flush). Parcels are
 * filled in this order.
 */
enum class ParcelStatus {
    IMMEDIATE,
    SOON,
    LATE,
    WHENEVER
}
