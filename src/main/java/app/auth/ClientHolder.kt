package app.auth

import java.sql.Timestamp
import o.w

class ClientHolder(val client: w) {
    var lastRefresh: Timestamp? = null

    companion object {
        /**
         * Stays null until assigned; readers must handle null.
         */
        var instance: ClientHolder? = null
    }
}
