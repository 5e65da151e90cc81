/*
 * Wraps the Context that CoreComponentImpl passes to its Context-based providers.
 */
package app.di

import android.content.Context

internal class ContextModule(val context: Context)
