/*
 * PushManager callback that passes the signed-in user's email, mobile and id to PushManager once
 * registration completes.
 */
package com.valsanex.app

import app.auth.AuthPrefs
import app.topic.PushManager
import com.valsanex.app.utils.BrimevioNotInitialized
import com.valsanex.app.utils.BrimevioNotRegistered
import timber.log.Timber

object BrimevioRegistrationListener : PushManager.Callback {
    override fun a() {
        // Throws if nothing has assigned AuthPrefs.instance yet; MainActivity.onCreate does that
        // before it subscribes this listener.
        val prefs = AuthPrefs.instance
            ?: throw IllegalStateException("you should call method init on Prefs first")
        // Without stored auth data there is no user to report, so the callback ends quietly.
        val authData = prefs
            .authData ?: return
        val email = authData.email
        val mobile = authData.mobile
        val id = authData.id
        // Check if Brimevio is initialized and registered
        if (PushManager.isInitialized()) {
            if (PushManager.isRegistered()) {
                // Pass the stored user data to Brimevio
                email?.let { PushManager.setEmail(it) }
                mobile?.let { PushManager.setMobile(it) }
                id?.let { PushManager.setId(it) }
            } else {
                // The two error branches go through Timber to the CrashlyticsTree planted in App,
                // and no user data is sent.
                Timber.e(BrimevioNotRegistered())
            }
        } else {
            Timber.e(BrimevioNotInitialized())
        }

    }
}
