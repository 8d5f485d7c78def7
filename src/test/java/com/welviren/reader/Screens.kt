/*
 * Test-side helpers shared by the tests and StartScreens: let the main looper and the app's
 * background threads run for a while, print what a screen shows, and press or type as a user.
 */
package com.welviren.reader

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import io.livekit.android.renderer.TextureViewRenderer
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Runs the main looper, with its clock moving, for ms of real time, or until done() holds. */
fun settle(ms: Long = 2000, done: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end && !done()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        Thread.sleep(25)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/** The views a user sees, top to bottom: the activity, then a dialog over it. */
fun views(a: Activity): List<View> {
    val out = ArrayList<View>()
    fun walk(v: View) {
        if (v.visibility != View.VISIBLE) return
        out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(a.window.decorView)
    dialog()?.window?.decorView?.let { walk(it) }
    return out
}

fun shown(a: Activity): String = views(a).mapNotNull { v ->
    when (v) {
        is EditText -> "[${v.hint}: ${v.text}]"
        is Button -> "[${v.text}]"
        is TextView -> v.text.toString().takeIf { it.isNotBlank() }?.let { if (v.isClickable) "[$it]" else it }
        is VideoView -> "(video)"
        is ImageView -> "(image)"
        is WebView -> "(web page ${shadowOf(v).lastLoadedUrl})"
        is TextureViewRenderer -> "(video tile)"
        else -> null
    }
}.joinToString("\n")

fun texts(a: Activity) = views(a).filterIsInstance<TextView>().map { it.text.toString() }

fun press(a: Activity, text: String) {
    val v = views(a).lastOrNull { it is TextView && it.text.toString() == text }
        ?: throw AssertionError("no \"$text\" on screen:\n" + shown(a))
    v.performClick()
}

fun type(a: Activity, hint: String, value: String) {
    val v = views(a).lastOrNull { it is EditText && it.hint?.toString() == hint } as EditText?
        ?: throw AssertionError("no field \"$hint\" on screen:\n" + shown(a))
    v.setText(value)
}
