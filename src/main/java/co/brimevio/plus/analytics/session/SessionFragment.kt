package co.brimevio.plus.analytics.session

/**
 * A screen shown in a session: [name], [startTime] (epoch ms), [duration] (ms) and the fragments
 * shown inside it, grouped by container (fragment id).
 */
class SessionFragment(
    val name: String,
    val startTime: Long,
    var duration: Long,
    val subFragments: Map<String, List<SessionFragment>> = LinkedHashMap()
)
