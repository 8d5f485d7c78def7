/*
 * Starts the app's screens under Robolectric, the app's host here, and prints what each shows.
 * Not a test: the README's start command runs it with the stub server up, for example
 *   -Dscreens="site; community: Email=amina@example.com, Password=salaam, press Sign in, press Reels"
 * A screen is site, alarms, quran, community or ring; after the colon come a user's steps, in
 * order: "press <text>", "<field hint>=<value>", "wait <ms>" or "back". A step that starts
 * another screen moves on to it.
 */
package com.welviren.reader

import android.app.Activity
import android.content.Intent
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
                    '=' in step -> type(a, step.substringBefore('=').trim(), step.substringAfter('=').trim())
                    else -> throw IllegalArgumentException("unknown step $step")
                }
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { next ->
                    val c = next.component?.className?.let { Class.forName(it) }
                    if (c != null && Activity::class.java.isAssignableFrom(c))
                        a = Robolectric.buildActivity(c.asSubclass(Activity::class.java), next).setup().get()
                }
                print(a, step)
            }
        }
    }
}
