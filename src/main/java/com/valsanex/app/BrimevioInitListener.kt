package com.valsanex.app

import app.topic.d_2
import r.a.a

object BrimevioInitListener : d_2.b {
    override fun a() {
        a.d.a("Brimevio initialization completed successfully")
    }
}
