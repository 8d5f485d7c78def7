/*
 * Starts the app's screens under Robolectric, the app's host here, and prints what each shows.
 * Not a test: the README's start command runs it with the stub server up, for example
 *   -Dscreens="site; community: Email=amina@example.com, Password=salaam, press Sign in, press Reels"
 * A screen is site, alarms, quran, community or ring; after the colon come a user's steps, in
 * order: "press <text>", "<field hint>=<value>", "wait <ms>", "back", "allow" or "deny" (the
 * answer to the permission dialog the screen raised last) or, on site, "link <url>" (a tap on a
 * link in its page). A step that starts another screen moves on to it.
 */
package com.welviren.reader

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartScreens {
    private val screens = mapOf("site" to Site::class.java, "alarms" to Alarms::class.java,
        "quran" to Reader::class.java, "community" to Community::class.java, "ring" to Ring::class.java)
    private var toasts = 0
    /** The permission dialog the screen raised last, until it is answered. */
    private var asked: Intent? = null

    /** Answers the permission dialog through the activity's own result path, as Android does. */
    private fun answer(a: Activity, allow: Boolean) {
        val request = asked ?: return println("(no permission dialog to answer)")
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
        val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        asked = null
    }

    /** A tap on a link in the page: its client may take the navigation, else the page loads it. */
    private fun link(a: Activity, url: String) {
        val web = views(a).filterIsInstance<WebView>().firstOrNull()
            ?: throw AssertionError("no web page on screen:\n" + shown(a))
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        if (shadowOf(web).webViewClient?.shouldOverrideUrlLoading(web, request) != true) web.loadUrl(url)
    }

    private fun print(a: Activity, step: String) {
        settle(2500)
        println("== ${a.javaClass.simpleName} after $step\n${shown(a)}")
        ShadowToast.shownToastCount().let { n ->
            if (n > toasts) println("(message) ${ShadowToast.getTextOfLatestToast()}")
            toasts = n
        }
    }

    @Test fun start() {
        for (spec in System.getProperty("screens", "site").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val name = spec.substringBefore(':').trim()
            val type = screens[name] ?: throw IllegalArgumentException("no screen $name; try ${screens.keys}")
            var a: Activity = Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type)).setup().get()
            print(a, "start")
            for (step in spec.substringAfter(':', "").split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
                when {
                    step.startsWith("press ") -> press(a, step.removePrefix("press "))
                    step.startsWith("wait ") -> settle(step.removePrefix("wait ").toLong())
                    step == "back" -> a.onBackPressed()
                    step == "allow" || step == "deny" -> answer(a, step == "allow")
                    step.startsWith("link ") -> link(a, step.removePrefix("link ").trim())
                    '=' in step -> type(a, step.substringBefore('=').trim(), step.substringAfter('=').trim())
                    else -> throw IllegalArgumentException("unknown step $step")
                }
                val notes = ArrayList<String>()
                while (true) {
                    val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
                    val c = next.component?.className?.let { Class.forName(it) }
                    if (c != null && Activity::class.java.isAssignableFrom(c))
                        a = Robolectric.buildActivity(c.asSubclass(Activity::class.java), next).setup().get()
                    else if (next.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                        asked = next
                        notes += ("(permission dialog) " + next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                            .joinToString { it.substringAfterLast('.') } + ": allow or deny")
                    } else notes += "(leaves for another app) ${next.action} ${next.data ?: ""}"
                }
                print(a, step)
                notes.forEach(::println)
            }
        }
    }
}
