package com.welviren.reader

import android.net.Uri
import com.welviren.stub.Server
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: Server
    private val build = File.createTempFile("build", "").apply { delete(); mkdirs() }.resolve("update.apk")
        .also { File("target/update.apk").copyTo(it) }
    private val sha = MessageDigest.getInstance("SHA-256").digest(build.readBytes()).joinToString("") { "%02x".format(it) }

    @After fun stop() { settle(5000) { !Base.Update.running }; server.stop() }

    /** Starts the site against a server offering apk and waits for its update question. */
    private fun offered(apk: File): Site {
        server = Server("--apk", apk.path).start()
        val site = Robolectric.buildActivity(Site::class.java).setup().get()
        settle(10000) { texts(site).any { it.startsWith("Version 2.0 Is Ready") } }
        return site
    }

    @Test fun newerBuildIsOfferedResumedFromThePartialAndInstalled() {
        val bytes = build.readBytes()
        File(app.cacheDir, "update").apply { mkdirs() }.resolve("$sha.part").writeBytes(bytes.copyOf(1000))
        val site = offered(build)
        press(site, "Finish Updating")
        settle(10000) { "Installing Update" in texts(site) }
        settle(1000)
        assertEquals(bytes.size - 1000L, server.apkBytesSent.get())
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // The installer reports success to the app, which closes its opening.
        settle(3000) { site.intro == null }
        assertEquals(null, site.intro)
    }

    @Test fun damagedDownloadIsRefused() {
        val site = offered(build)
        build.writeBytes(build.readBytes().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        press(site, "Update App")
        settle(10000) { "Try Again" in texts(site) }
        assertTrue("The download was damaged. Please try again." in texts(site))
        assertFalse(File(app.cacheDir, "update/$sha.part").exists())
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun sameVersionIsTheNewest() {
        val site = offered(File("target/resources.ap_"))
        assertFalse(texts(site).any { it.startsWith("Version") })
        site.route(Uri.parse("tvm://update"))
        settle(5000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You have the newest version, 1.0.", ShadowToast.getTextOfLatestToast())
    }
}
