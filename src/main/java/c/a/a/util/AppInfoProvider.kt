package c.a.a.util

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Bundle
import app.logging.Logger
import co.brimevio.plus.messages.common.ApplicationDetail
import shared.ext.common.helpers.toHex
import java.security.MessageDigest

/**
 * Provides useful information about Android application.
 */
class AppInfoProvider(private val context: Context) {
    /**
     * Get Application detail information based on the given package name.
     *
     * @param packageName Application's package name to get it's details.
     * @return A [ApplicationDetail] Object if detail has been retrieved or null if not.
     */
    fun getApplicationDetail(packageName: String = context.packageName): ApplicationDetail? {
        val pm = context.packageManager

        return try {
            // Flags 0 fetch only basic package fields; signatures are read separately.
            val appInfo = pm.getPackageInfo(packageName, 0)
            buildApplicationDetail(appInfo)
        } catch (e: PackageManager.NameNotFoundException) {
            // An unknown or uninstalled package gives null instead of an exception.
            null
        }
    }

    /**
     * Gets the package signature of given package.
     *
     * @param packageName The package name of the app.
     * @return package signatures of given package.
     */
     fun getAppSignatures(packageName: String): List<String> {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 signing info replaces the deprecated signatures field.
                val signingInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo ?: return emptyList()
                // With several signers every current signer is hashed; otherwise the certificate
                // history is hashed, which includes older certificates after a key rotation.
                return if (signingInfo.hasMultipleSigners()) {
                    signingInfo.apkContentsSigners.map {
                        // Each certificate becomes an uppercase hex SHA digest, with a new digest
                        // instance per certificate.
                        MessageDigest.getInstance("SHA").run {
                            update(it.toByteArray())
                            digest().toHex().toUpperCase()
                        }
                    }
                } else {
                    signingInfo.signingCertificateHistory.map {
                        MessageDigest.getInstance("SHA").run {
                            update(it.toByteArray())
                            digest().toHex().toUpperCase()
                        }
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures.orEmpty().map {
                    MessageDigest.getInstance("SHA").run {
                        update(it.toByteArray())
                        digest().toHex().toUpperCase()
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, an unknown package included, yields an empty list rather than
            // propagating.
            Logger.warnWithThrowable("Utils", "Failed to get App signature of $packageName. ", e)
            emptyList()
        }
    }

    /**
     * Get app installer package name.
     *
     * @param packageName The package name of the app.
     * @return the package name of the initiating app.
     */
     fun getInstallerPackage(packageName: String): String {
        // "direct" is kept when no installer is recorded or the lookup throws.
        var result = "direct"
        try {
            // Throws IllegalArgumentException when the package is not installed.
            result = context.packageManager.getInstallerPackageName(packageName)
                    ?: "direct"
        } catch (e: IllegalArgumentException) {
            Logger.trace("Utils", "Error getting installer source. Setting installer to direct")
        }

        return result
    }

    /**
     * Returns true if the app is disabled.
     *
     * @param packageName The package name of the app.
     */
    fun isAppDisabled(packageName: String = context.packageName): Boolean {
        val pm = context.packageManager
        val intent = Intent()
        // Disabled components are included so that a disabled launcher activity is still found.
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setPackage(packageName)
        var resolveInfos: List<ResolveInfo?>? = null
        try {
            resolveInfos =
                pm.queryIntentActivities(intent, PackageManager.MATCH_ALL or PackageManager.MATCH_DISABLED_COMPONENTS)
        } catch (e: NullPointerException) {
            // A failing query is reported as not disabled.
            return false
        }
        // A package with no launcher activity at all counts as disabled.
        if (resolveInfos == null || resolveInfos.isEmpty()) return true
        for (info in resolveInfos) {
            // Only matches from the given package are checked.
            if (info!!.activityInfo.packageName == packageName) {
                // An explicit enabled state matches no branch, and the loop moves to the next
                // activity.
                when (context.packageManager.getComponentEnabledSetting(
                    ComponentName(
                        info.activityInfo.packageName,
                        info.activityInfo.name
                    )
                )) {
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ->                             // Component uses its manifest state
                        return !info.activityInfo.isEnabled
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED ->                             // Component is disabled
                        return true
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ->                             // Component is disabled until used
                        return true
                }
            }
        }
        // Reached when no checked activity was disabled.
        return false
    }

    /**
     * The <meta-data> of the app's <application> element, or null when it has none.
     */
    fun getManifestMetaData(): Bundle? =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData

    /**
     * Builds the [ApplicationDetail] object from a [PackageInfo].
     *
     * @param info The [PackageInfo] to extract information from.
     * @return An [ApplicationDetail] object with the relevant information.
     */
    private fun buildApplicationDetail(info: PackageInfo) = ApplicationDetail(
        packageName = info.packageName,
        versionName = info.versionName,
        installer = getInstallerPackage(info.packageName),
        firstInstallDate = info.firstInstallTime,
        lastUpdateDate = info.lastUpdateTime,
        appName = info.applicationInfo?.let { context.packageManager.getApplicationLabel(it).toString() } ?: info.packageName,
        appSignature = getAppSignatures(info.packageName),
        isAppDisabled = isAppDisabled(info.packageName)
    )

    /**
     * Get the current VersionName of the app.
     * @return The app's versionName
     */
     fun getVersionName(packageName: String = context.packageName): String? {
        val pm = context.packageManager
        try {
            // A missing package manager or unknown package gives null.
            return if (pm != null)
                pm.getPackageInfo(packageName, 0)?.versionName
            else
                null
        } catch (e: PackageManager.NameNotFoundException) {
            //Package info not found
        }
        return null
    }

    /**
     * Get the current VersionCode of the app.
     * @return The app's VersionCode
     */
    @SuppressLint("NewApi")
     fun getVersionCode(packageName: String = context.packageName): Long? {
        val pm = context.packageManager
        try {
            // longVersionCode is read first, with a fallback for runtimes where it is absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    return if (pm != null)
                        pm.getPackageInfo(packageName, 0)?.longVersionCode
                    else
                        null
                } catch (e: NoSuchMethodError) {
                    // Used when longVersionCode is not present at runtime; the int versionCode
                    // widens to Long.
                    return if (pm != null)
                        pm.getPackageInfo(packageName, 0)?.versionCode?.toLong()
                    else
                        null
                }
            } else {
                return if (pm != null)
                    pm.getPackageInfo(packageName, 0)?.versionCode?.toLong()
                else
                    null
            }
        } catch (e: PackageManager.NameNotFoundException) {
            //Package info not found
        }

        // Reached only for an unknown package.
        return null
    }
}
