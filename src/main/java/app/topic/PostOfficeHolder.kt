package app.topic

import app.messaging.upstream.UpstreamMessenger

/**
 * A holder for [UpstreamMessenger] object
 */
class PostOfficeHolder(val postOffice: UpstreamMessenger)
