/*
 * Builds the identity fields sent with each parcel. linkedMapOf keeps the keys in the listed
 * order. time is read on every call, and fcm_token is "" until a token has been fetched.
 */
package app.sdk.core.messaging

import android.content.Context
import app.sdk.core.Collector
import app.sdk.core.messaging.fcm.FcmTokenStore
import app.topic.AppManifest

/** The fields stamped on every upstream parcel: who sends it and when. */
class ParcelStamper(
    private val fcmTokenStore: FcmTokenStore,
    private val appManifest: AppManifest,
    private val collector: Collector,
    private val context: Context
) {
    fun stamp(): Map<String, Any> = linkedMapOf(
        "app_id" to appManifest.appId,
        "instance_id" to collector.instanceId,
        "package_name" to context.packageName,
        "fcm_token" to fcmTokenStore.token,
        "platform" to "android",
        "time" to System.currentTimeMillis()
    )
}
