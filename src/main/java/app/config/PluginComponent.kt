/*
 * Defines a two-phase setup on an Android context: a pre-initialize step that may refuse with an
 * exception, then a post-initialize step.
 */
package app.config

import android.content.Context
import co.brimevio.plus.internal.ComponentNotAvailableException

abstract class PluginComponent {
    /**
     * May throw [ComponentNotAvailableException] if the component is not available.
     */
    @Throws(ComponentNotAvailableException::class)
    abstract fun preInitialize(context: Context)

    abstract fun postInitialize(context: Context)
}
