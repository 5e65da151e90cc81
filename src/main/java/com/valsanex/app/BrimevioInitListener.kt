/*
 * PushManager callback that only logs a debug line once initialization completes.
 */
package com.valsanex.app

import app.topic.PushManager
import timber.log.Timber

object BrimevioInitListener : PushManager.Callback {
    override fun a() {
        Timber.d("Brimevio initialization completed successfully")
    }
}
