package com.valsanex.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.di.BrimevioInitProvider
import org.robolectric.Robolectric

/** The texts a person sees on the activity's screen, one view a line: "id: text" (hints for empty fields). */
fun screenTexts(activity: Activity): String {
    val lines = mutableListOf<String>()
    fun walk(v: View) {
        if (!v.isShown) return
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
        if (v is TextView) {
            val text = if (v is EditText && v.text.isEmpty()) "[${v.hint ?: ""}]" else v.text.toString()
            if (text.isNotBlank()) lines += "${id ?: v.javaClass.simpleName}: $text"
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(activity.window.decorView)
    return lines.joinToString("\n")
}

/** Android creates the manifest's content providers before the app runs; Robolectric doesn't, so tests do it. */
fun startSdk() {
    Robolectric.setupContentProvider(BrimevioInitProvider::class.java, "com.valsanex.app.brimevioinitprovider")
}
