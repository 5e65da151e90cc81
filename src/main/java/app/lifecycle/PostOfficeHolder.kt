/*
 * Wraps an UpstreamMessenger in a MarkerInterface type, exposing it as postOffice.
 */
package app.lifecycle

import app.config.MarkerInterface
import app.config.MoshiProvider
import app.messaging.upstream.UpstreamMessenger

class PostOfficeHolder(
        val postOffice: UpstreamMessenger,
        moshi: MoshiProvider
) : MarkerInterface
