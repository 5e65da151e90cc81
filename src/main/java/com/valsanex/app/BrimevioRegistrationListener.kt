package com.valsanex.app

import app.auth.AuthPrefs
import app.topic.d_2
import com.valsanex.app.utils.BrimevioNotInitialized
import com.valsanex.app.utils.BrimevioNotRegistered
import r.a.a

object BrimevioRegistrationListener : d_2.b {
    override fun a() {
        val prefs = AuthPrefs.instance
            ?: throw IllegalStateException("you should call method init on Prefs first")
        val authData = prefs
            .authData ?: return
        val email = authData.email
        val mobile = authData.mobile
        val id = authData.id
        // Check if Brimevio is initialized and registered
        if (d_2.e()) {
            if (d_2.f()) {
                // Pass the stored user data to Brimevio
                email?.let { d_2.i(it) }
                mobile?.let { d_2.j(it) }
                id?.let { d_2.g(it) }
            } else {
                a.d.b(BrimevioNotRegistered())
            }
        } else {
            a.d.b(BrimevioNotInitialized())
        }

    }
}
