/*
 * Keeps one default app per process, built by the first successful initializeApp from the
 * generated string resources; getInstance throws until then.
 */
package com.google.firebase

import android.content.Context

/**
 * Stand-in for Firebase's app registry (FirebaseApp / FirebaseOptions): only the members the SDK calls.
 * Like the real one, options come from the string resources the google-services plugin generates
 * (google_app_id, gcm_defaultSenderId); without them initializeApp returns null.
 */
class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp? {
            apps.firstOrNull()?.let { return it }
            val options = FirebaseOptions.fromResource(context) ?: return null
            return FirebaseApp(options).also { apps.add(it) }
        }

        @JvmStatic
        @Synchronized
        fun getApps(context: Context): List<FirebaseApp> = apps.toList()

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseApp = apps.firstOrNull()
            ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")
    }
}

/** Stand-in for FirebaseOptions: application id and sender id. */
class FirebaseOptions(val applicationId: String, val gcmSenderId: String?) {
    companion object {
        @JvmStatic
        fun fromResource(context: Context): FirebaseOptions? {
            fun read(name: String): String? {
                val id = context.resources.getIdentifier(name, "string", context.packageName)
                return if (id == 0) null else context.getString(id)
            }
            val appId = read("google_app_id")?.takeIf { it.isNotEmpty() } ?: return null
            return FirebaseOptions(appId, read("gcm_defaultSenderId"))
        }
    }
}
