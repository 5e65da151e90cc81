/*
 * Only holds the upstream messenger it is given; it has no behavior.
 */
package app.messaging.fcm

import app.messaging.upstream.UpstreamMessenger

class FcmInboundCourier(val postOffice: UpstreamMessenger)
