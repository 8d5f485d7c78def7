/*
 * Robolectric tests of the Site activity: which URIs route handles itself, the app side of the
 * Google sign-in handshake kept in the tvm-signin preferences, and the JavaScript prompt that
 * passes alarm requests to PhoneAlarms. tvm: links open the app's own screens, the prayer-times
 * page stays in the web view, and downloads and other links leave for a viewer app. Sign-in must
 * end with a secret that is fresh and unused and a code of the right form.
 */
package com.welviren.reader

import android.content.Intent
import android.net.Uri
import android.webkit.JsPromptResult
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh Site.
     */
    private val site = Robolectric.buildActivity(Site::class.java).setup().get()
    /**
     * Each call takes the next started activity off the shadow's queue, so calls pair with the
     * routes before them.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test fun routesKeepOwnPagesAndSendTheRestOn() {
        assertTrue(site.route(Uri.parse("tvm://adhan")))
        assertEquals(Alarms::class.java.name, started().component!!.className)
        assertTrue(site.route(Uri.parse("tvm://quran")))
        assertEquals(Reader::class.java.name, started().component!!.className)
        // false means the web view loads the page itself.
        assertFalse(site.route(Uri.parse("https://www.reader-site.example/apps/prayer-times")))
        assertTrue(site.route(Uri.parse("https://reader-site.example/downloads/reader.apk")))
        assertEquals(Intent.ACTION_VIEW, started().action)
        // A plain http link is also handed on, keeping its exact data string.
        assertTrue(site.route(Uri.parse("http://reader-site.example/")))
        assertEquals("http://reader-site.example/", started().dataString)
    }

    @Test fun googleSignInFinishesOnlyWithAFreshSecretAndAGoodCode() {
        // A 64-character hex string; the short "XYZ" below is refused.
        val code = "ab".repeat(32)
        assertTrue(site.route(Uri.parse("https://reader-site.example/auth/google?next=/home")))
        // Routing the sign-in page stores a secret; the browser is sent only its SHA-256 hex as
        // app, with next passed through.
        val secret = app.getSharedPreferences("tvm-signin", 0).getString("secret", "")!!
        val browser = started().data!!
        val mark = MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(mark, browser.getQueryParameter("app"))
        assertEquals("/home", browser.getQueryParameter("next"))

        assertFalse(site.finishSignIn(Intent(Intent.ACTION_VIEW, Uri.parse("tvm://signed-in?code=XYZ"))))
        assertTrue(site.finishSignIn(Intent(Intent.ACTION_VIEW, Uri.parse("tvm://signed-in?code=$code"))))
        // The secret is used once.
        assertFalse(site.finishSignIn(Intent(Intent.ACTION_VIEW, Uri.parse("tvm://signed-in?code=$code"))))

        site.route(Uri.parse("https://reader-site.example/auth/google"))
        // Backdating the stored time by 31 minutes makes an otherwise fresh secret too old to
        // finish sign-in.
        app.getSharedPreferences("tvm-signin", 0).edit().putLong("at", System.currentTimeMillis() - 31 * MINUTE).commit()
        assertFalse(site.finishSignIn(Intent(Intent.ACTION_VIEW, Uri.parse("tvm://signed-in?code=$code"))))
    }

    @Test fun alarmsPromptFromOwnSiteReachesPhoneAlarms() {
        // The chrome client the Site installed on its web view.
        val chrome = shadowOf(site.web).webChromeClient
        var answer: String? = null
        // Captures the string the handler answers the prompt with.
        val result = JsPromptResult(object : android.webkit.JsResult.ResultReceiver {
            override fun onJsResultComplete(r: android.webkit.JsResult) { answer = (r as JsPromptResult).stringResult }
        })
        // A tvm-alarms prompt from the site's own prayer-times page is handled and answered with
        // PhoneAlarms' reply, here keeping the echo voice for isha.
        assertTrue(chrome.onJsPrompt(site.web, "https://reader-site.example/apps/prayer-times", "tvm-alarms",
            """{"do":"set","config":{"lat":51.5,"lng":-0.12,"voices":{"isha":"echo"}}}""", result))
        assertEquals("echo", JSONObject(answer!!).getJSONObject("config").getJSONObject("voices").getString("isha"))
        // The same prompt from another origin is not handled.
        assertFalse(chrome.onJsPrompt(site.web, "https://elsewhere.example/", "tvm-alarms", "{}", result))
    }
}
