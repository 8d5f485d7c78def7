/*
 * Robolectric tests of the Community screen against a stub Server that is started before each test
 * with two accounts, one group and three reels. A second member acts through bare HTTP calls in
 * guest with its own cookie, while the app's session lives in Api.cookies, emptied before each
 * test so each one signs in from scratch. The tests cover sign-in, the home feed and group
 * discussion, reels, a meeting that admits the guest from its waiting room, and a live broadcast.
 * Screens are driven with the Screens helpers; see waits for text because network replies arrive
 * after the click returns.
 */
package com.welviren.reader

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.util.Base64
import com.welviren.stub.Server
import io.livekit.android.room.Room
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each account is email:password:display name; each reel is poster|title|media, where the
     * media is a video file, an image or a yt: id, as the texts and views asserted below show.
     */
    private val server = Server("--account", "amina@example.com:salaam:Amina", "--account", "yusuf@example.com:sabr:Yusuf",
        "--group", "Masjid An-Nur", "--reel", "Bright Pages|Morning recitation|opening-glow.mp4",
        "--reel", "Amina|Ramadan lanterns|lanterns.png", "--reel", "Yusuf|Tajweed lesson|yt:tajweed01")
    /**
     * The guest's session cookie as name=value, sent on every guest call and replaced whenever a
     * response sets a new one.
     */
    private var guestCookie = ""

    /**
     * The guest signs in first so its later posts, joins and polls carry a session.
     */
    @Before fun up() { server.start(); Api.cookies.cookieStore.removeAll(); guest("/login", "email=yusuf%40example.com&password=sabr") }
    @After fun down() = server.stop()

    /** Another member, Yusuf, using the site from elsewhere. */
    private fun guest(path: String, body: String? = null, json: Boolean = false): String {
        // The stub server's base address comes from the reader.server system property.
        val c = URL(System.getProperty("reader.server") + path).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx response's Set-Cookie is captured here and its
        // Location is returned as the result.
        c.instanceFollowRedirects = false
        c.setRequestProperty("Cookie", guestCookie)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", if (json) "application/json" else "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // Only the part before ';' is kept, dropping attributes such as Path, so the value can go
        // straight back in the Cookie header.
        c.getHeaderField("Set-Cookie")?.let { guestCookie = it.substringBefore(';') }
        // A 4xx or 5xx reply makes inputStream throw, so an unexpected server error fails the test
        // at this call.
        return if (c.responseCode in 300..399) c.getHeaderField("Location") else c.inputStream.bufferedReader().readText()
    }

    /**
     * Waits up to 8 seconds for the text, then fails with a dump of everything on screen.
     */
    private fun see(a: Community, text: String) {
        settle(8000) { text in texts(a) }
        assertTrue("no \"$text\" on screen:\n" + shown(a), text in texts(a))
    }

    private fun signIn(a: Community, password: String) {
        type(a, "Email", "amina@example.com"); type(a, "Password", password); press(a, "Sign in")
    }

    @Test fun signInHomeDiscussionReelsAndSignOut() {
        // The guest posts in group 1 before the app opens, so the feed and the group page both
        // have a post of theirs to show.
        guest("/community/1", "body=Salaam+all")
        val a = Robolectric.buildActivity(Community::class.java).setup().get()
        signIn(a, "wrong")
        // Waits for any toast, then checks that the wrong password produced the sign-in error.
        settle(5000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Check your email and password.", ShadowToast.getTextOfLatestToast())
        signIn(a, "salaam")
        see(a, "Assalamu Alaikum, Amina")
        assertTrue("Yusuf posted in Masjid An-Nur" in texts(a))

        press(a, "Masjid An-Nur")
        see(a, "Yusuf · Salaam all")
        type(a, "Message to masjid members", "Wa alaikum salaam")
        press(a, "Post")
        see(a, "Amina · Wa alaikum salaam")
        press(a, "Back")

        press(a, "Reels")
        // Reels come newest first: the YouTube reel, then the image, then the video, the reverse
        // of the server arguments.
        assertTrue("Play on YouTube" in texts(a) && "Yusuf · Tajweed lesson" in texts(a))
        press(a, "Like")
        // The Like button turns into Liked only after the server's reply arrives, hence see rather
        // than an assert.
        see(a, "Liked")
        press(a, "Next")
        assertTrue("Amina · Ramadan lanterns" in texts(a))
        // The image loads in the background, so the test waits until an ImageView has a drawable.
        settle(3000) { views(a).any { it is android.widget.ImageView && it.drawable != null } }
        assertTrue(views(a).any { it is android.widget.ImageView && it.drawable != null })
        press(a, "Next")
        see(a, "Bright Pages · Morning recitation")
        assertTrue(views(a).any { it is android.widget.VideoView })
        press(a, "Next")
        // Next past the last reel leaves the screen in place and shows the caught-up toast.
        assertEquals("You’re caught up.", ShadowToast.getTextOfLatestToast())

        press(a, "Back to community")
        press(a, "Sign out")
        see(a, "Sign in")
        // Sign out empties the app's cookie store as well as returning to the sign-in form.
        assertTrue(Api.cookies.cookieStore.cookies.isEmpty())
    }

    @Test fun meetingFromReaderAdmitsAGuestAndEndsForThemOnLeave() {
        // Camera and microphone are granted up front so the meeting can publish without a
        // permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The meet extra, as Reader's meeting button sends it, makes sign-in land on the meetings
        // page.
        val a = Robolectric.buildActivity(Community::class.java, Intent(app, Community::class.java).putExtra("meet", true)).setup().get()
        signIn(a, "salaam")
        see(a, "Video meetings")
        type(a, "New meeting title", "Friday circle")
        press(a, "Start meeting")
        see(a, "Connected")
        settle(3000) { a.tiles.isNotEmpty() }
        // Exactly one video tile while the host is alone in the meeting.
        assertEquals(1, a.tiles.size)
        // The meeting code is read from the header text after "Meeting · ".
        val code = texts(a).first { it.startsWith("Meeting · ") }.removePrefix("Meeting · ")
        press(a, "Copy private meeting key")
        val secret = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        // The guest proves it holds the copied key: SHA-256 of "tvm-check/<code>/<key>", in
        // URL-safe Base64 with no padding or line breaks, sent as "encrypted" with an empty
        // passcode.
        val check = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest("tvm-check/$code/$secret".toByteArray()),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

        val join = JSONObject(guest("/meet/$code/join", JSONObject().put("passcode", "").put("encrypted", check).toString(), true))
        // The join reply places the guest in the waiting room and gives the id and token its polls
        // need.
        assertTrue(join.getBoolean("in_waiting_room"))
        val poll = "/meet/$code/poll?id=${join.getInt("id")}&token=${join.getString("token")}"
        see(a, "Admit Yusuf")
        press(a, "Admit Yusuf")
        settle(5000) { "Admit Yusuf" !in texts(a) }
        // Once the host admits them, the guest's first poll event is "admitted".
        assertEquals("admitted", JSONArray(guest(poll)).getJSONObject(0).getString("type"))

        // The room is held here so its state can still be checked after Leave.
        val room = a.room!!
        press(a, "Mute")
        see(a, "Unmute")
        assertFalse(room.localParticipant.isMicrophoneEnabled)
        press(a, "Leave")
        see(a, "Assalamu Alaikum, Amina")
        // Leaving disconnects the host's room and the guest's next poll reports "ended", so the
        // meeting closes for them too.
        assertEquals(Room.State.DISCONNECTED, room.state)
        assertEquals("ended", JSONArray(guest(poll)).getJSONObject(0).getString("type"))
    }

    @Test fun liveBroadcastIsOnAirUntilTheHostLeaves() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val a = Robolectric.buildActivity(Community::class.java).setup().get()
        signIn(a, "salaam")
        see(a, "Go live")
        press(a, "Go live")
        // A one-letter title padded with spaces is refused with a toast and starts nothing.
        type(a, "Broadcast title", " a ")
        press(a, "Start broadcast")
        assertEquals("Enter a longer title.", ShadowToast.getTextOfLatestToast())
        type(a, "Broadcast title", "Evening tafsir")
        press(a, "Start broadcast")
        see(a, "Connected")
        assertTrue("Your broadcast" in texts(a))
        // The public mobile feed lists the broadcast under live while it runs.
        val live = JSONObject(guest("/api/mobile")).getJSONArray("live").getJSONObject(0)
        assertEquals("Evening tafsir", live.getString("title"))
        press(a, "Video off")
        see(a, "Video on")
        // Turning video off removes the host's own tile.
        settle(2000) { a.tiles.isEmpty() }
        assertTrue(a.tiles.isEmpty())
        press(a, "Leave")
        see(a, "Assalamu Alaikum, Amina")
        // on_air may turn false only a moment after leaving, so the test polls the status for up
        // to 3 seconds.
        settle(3000) { !JSONObject(guest("/live/${live.getInt("id")}/status")).getBoolean("on_air") }
        assertFalse(JSONObject(guest("/live/${live.getInt("id")}/status")).getBoolean("on_air"))
    }
}
