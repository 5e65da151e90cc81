package app.auth

import okhttp3.OkHttpClient

class ClientHolder(val client: OkHttpClient) {
    /** When the last activation code arrived, in epoch milliseconds. */
    var lastRefresh: Long? = null

    companion object {
        /**
         * Stays null until assigned; readers must handle null.
         */
        var instance: ClientHolder? = null
    }
}
