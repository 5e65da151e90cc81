package co.brimevio.plus.analytics.messages.upstream

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** JSON form of a SessionFragment sent upstream; [subFragments] maps a container to its fragments. */
@JsonClass(generateAdapter = true)
class SessionFragmentMessageWrapper(
    @Json(name = "name") val name: String,
    @Json(name = "start_time") val startTime: Long,
    @Json(name = "duration") val duration: Long,
    @Json(name = "fragment_flows") val subFragments: Map<String, List<SessionFragmentMessageWrapper>>
)
