package app.analytics.goal

/**
 * Process-wide funnels read by the checkers; fragmentFunnels is keyed by fragment name.
 */
object GoalFunnels {
    var activityFunnel: List<String> = mutableListOf()
    var fragmentFunnels: MutableMap<String, List<String>> = java.util.concurrent.ConcurrentHashMap()
    /** Fragments shown in each container, keyed "activity/container id"; fragmentFunnels copies them. */
    var containerFunnels: MutableMap<String, List<String>> = mutableMapOf()
}
