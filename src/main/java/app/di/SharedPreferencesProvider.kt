/*
 * Supplies the SharedPreferences behind getSharedPreferences. The Context is read from its
 * provider only when get is first called, so the file is not opened while the graph is being
 * built.
 */
package app.di

import android.content.Context
import android.content.SharedPreferences
import app.sdk.core.utils.extensions.ensureNotNull
import javax.inject.Provider

internal class SharedPreferencesProvider(
        module: ContextModule,
        private val contextProvider: Provider<Context>
) : Provider<SharedPreferences> {
    /**
     * Opens the private "brimevio_store" file. CoreComponentImpl also caches the result through
     * DoubleCheck.
     */
    override fun get(): SharedPreferences {
        // Android keeps one SharedPreferences object per file name in a process, so every caller
        // shares the same in-memory state.
        val sharedPreferences =
                contextProvider.get().getSharedPreferences("brimevio_store", Context.MODE_PRIVATE)
        ensureNotNull(sharedPreferences, "Cannot return null from a non-@Nullable @Provides method")
        return sharedPreferences
    }
}
