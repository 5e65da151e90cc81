/*
 * Hands out a FusedLocationProviderClient for the provided Context. It asks LocationServices for a
 * client on every get, because CoreComponentImpl does not wrap this provider in DoubleCheck.
 */
package app.di

import android.content.Context
import app.sdk.core.utils.extensions.ensureNotNull
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import javax.inject.Provider

internal class LocationClientProvider(
        module: ContextModule,
        private val contextProvider: Provider<Context>
) : Provider<FusedLocationProviderClient> {
    override fun get(): FusedLocationProviderClient {
        val client = LocationServices.getFusedLocationProviderClient(contextProvider.get())
        ensureNotNull(client, "Cannot return null from a non-@Nullable @Provides method")
        return client
    }
}
