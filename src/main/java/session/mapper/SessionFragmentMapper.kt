/*
 * Converts trees of session fragments into message wrappers by recursion. The public list
 * extension maps each fragment, and each fragment's sub-fragment lists go back through that
 * extension under the same class-name keys.
 */
package session.mapper

import co.brimevio.plus.analytics.messages.upstream.SessionFragmentMessageWrapper
import co.brimevio.plus.analytics.session.SessionFragment

/**
 * Converts each [SessionFragment] to a [SessionFragmentMessageWrapper], converting its sub-fragments the same way
 */
fun List<SessionFragment>.toMessageWrappers(): List<SessionFragmentMessageWrapper> = map { it.toMessageWrapper() }

@Suppress("UNCHECKED_CAST")
private fun SessionFragment.toMessageWrapper(): SessionFragmentMessageWrapper {
    // The LinkedHashMap keeps sub-fragments in the order they are visited, and the cast below
    // depends on this map being mutable.
    val wrapper = SessionFragmentMessageWrapper(name, startTime, duration,
            LinkedHashMap<String, List<SessionFragmentMessageWrapper>>())
    if (subFragments.isNotEmpty()) {
        subFragments.forEach { (className, fragments) ->
            (wrapper.subFragments as MutableMap<String, List<SessionFragmentMessageWrapper>>)[className] =
                    fragments.toMessageWrappers()
        }
    }
    return wrapper
}
