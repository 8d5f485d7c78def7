/*
 * Declares a private base URL constant for this file.
 */
package com.welviren.reader

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.text.InputType
import android.util.Base64
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

private const val base = "https://reader.example"

/*
 * Builds the community screen as one Activity that redraws itself for each view: sign-in, loading,
 * home, masjid discussion, Reels, going live, meetings and an active call. Each screen method
 * calls reset first, which replaces the content with a fresh vertical box and bumps a generation
 * counter, then adds widgets through small helpers. Network work runs as tasks built by separate
 * factory functions and launched on an activity-bound coroutine scope. Call state (meeting,
 * stream, room, peer, tiles) is set by call and torn down by leave, which onStop also triggers
 * when the app leaves the foreground.
 */
class Community : Activity() {
    /**
     * SupervisorJob keeps one failed task from cancelling its siblings; onDestroy cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val green = 0xff104b3b.toInt()
    /**
     * Replaced on every reset, so helpers always add to the current screen's box.
     */
    internal lateinit var box: LinearLayout
    internal var session: JSONObject? = null
    /**
     * Position in the session's reels array.
     */
    internal var index = 0
    private var video: VideoView? = null
    /**
     * Increases by one on each reset; screens capture it right after their reset so the value
     * handed to a task identifies that screen.
     */
    internal var generation = 0
    private var pageJob: Job? = null

    /**
     * An empty meeting and an empty stream mean no call or broadcast is active; onStop checks
     * both.
     */
    internal var meeting = ""
    internal var stream = ""
    private var broadcasting = false
    internal var publishing = false
    internal var room: Room? = null
    internal var peer: JSONObject? = null
    internal val tiles = mutableMapOf<VideoTrack, TextureViewRenderer>()
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // With no stored cookies the user must sign in; otherwise the session is reloaded.
        if (Api.cookies.cookieStore.cookies.isEmpty()) login() else refresh()
    }

    /**
     * Converts dp to whole pixels, truncating; at density 2.0, dp(45) is 90 px.
     */
    internal fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    internal fun message(t: String) =
        Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    internal fun runTask(action: suspend CoroutineScope.() -> Unit): Job {
        // Every screen launches its background work through here, so all of it ends when the scope
        // is cancelled.
        return scope.launch { runTask(this, action) }
    }

    private fun reset() {
        generation++
        video?.stopPlayback(); video = null
        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(15), dp(16), dp(20))
        }
        setContentView(ScrollView(this).apply {
            fitsSystemWindows = true
            setBackgroundColor(0xfff9fbf7.toInt())
            addView(box)
        })
    }

    /**
     * The returned view is already attached, so callers can keep it to update later, as call does
     * with its status line.
     */
    internal fun text(t: String, big: Boolean = false): TextView =
        TextView(this).apply {
            text = t; textSize = if (big) 23f else 16f
            setTextColor(green)
            if (big) setTypeface(null, Typeface.BOLD)
            setPadding(0, dp(9), 0, dp(10)); box.addView(this)
        }

    private fun row(): LinearLayout =
        LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; box.addView(this) }

    internal fun button(
        t: String,
        parent: LinearLayout = box,
        action: () -> Unit
    ): Button =
        Button(this).apply {
            text = t; isAllCaps = false; setTextColor(0xffffffff.toInt())
            setBackgroundColor(green); setOnClickListener { action() }
            // Buttons added to the main box span the full width; buttons in a row get weight 1 and
            // zero width, so three buttons share the row equally.
            val params = if (parent == box) {
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            } else {
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            // Margins are raw pixels, not dp.
            params.setMargins(3, 5, 3, 5)
            parent.addView(this, params)
        }

    private fun input(h: String): EditText =
        EditText(this).apply { hint = h; isSingleLine = true; box.addView(this) }

    internal fun login() {
        reset()
        text("The Virtual Muslim", true)
        text("Sign in for Reels, live broadcasts and meetings.")
        val email = input("Email").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        val password = input("Password").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        button("Sign in") {
            val form = "email=${Api.encode(email.text.toString())}&password=${Api.encode(password.text.toString())}"
            // The form is built before the field is cleared, so the password leaves the screen
            // before the sign-in task starts.
            password.text.clear()
            runTask { login(form) }
        }
        button("Back to Quran") { finish() }
    }

    internal fun refresh() {
        reset(); text("Loading your community…")
        button("Try again") { refresh() }
        button("Return to sign in") { login() }
        // Captured after reset, so any navigation before the task finishes yields a different
        // generation.
        val expectedGeneration = generation
        runTask { refreshSession(expectedGeneration) }
    }

    internal fun home() {
        // Without a session this shows the sign-in screen and returns Unit.
        val s = session ?: return login().let {}
        reset(); text("Assalamu Alaikum, ${s.getString("member")}", true)
        row().apply {
            button("Reels", this) { reel() }
            button("Go live", this) { host() }
            button("Meet", this) { meet() }
        }
        text("Live now", true)
        val live = s.getJSONArray("live")
        if (live.length() == 0) text("No broadcasts at the moment.")
        for (i in 0 until live.length()) {
            val item = live.getJSONObject(i)
            button("${item.getString("title")} · ${item.getString("host")}") {
                // An empty meeting code with a broadcast id joins that broadcast as a viewer.
                call("", item.getLong("id").toString(), false, "")
            }
        }
        text("My masjids", true)
        val groups = s.getJSONArray("groups")
        if (groups.length() == 0) text("Join a masjid on The Virtual Muslim to see it here.")
        for (i in 0 until groups.length()) {
            val g = groups.getJSONObject(i)
            button(g.getString("name")) { discussion(g) }
        }
        text("Notifications", true)
        val notifications = s.getJSONArray("notifications")
        for (i in 0 until notifications.length()) text(notifications.getJSONObject(i).getString("title"))
        button("Refresh") { refresh() }
        button("Sign out") { runTask { logout(this@Community) } }
    }

    internal fun discussion(g: JSONObject) {
        reset(); button("Back") { home() }; text(g.getString("name"), true)
        val id = g.getLong("id")
        val message = input("Message to masjid members")
        // Blank or whitespace-only messages are ignored.
        button("Post") { if (!message.text.isNullOrBlank()) runTask { sendDiscussionReply(id, message, this@Community, g) } }
        val expectedGeneration = generation
        runTask { loadDiscussion(id, expectedGeneration, this@Community) }
    }

    internal fun reel() {
        // Requires a loaded session; index must already point inside the reels array.
        reset(); val reels = session!!.getJSONArray("reels")
        button("Back to community") { home() }
        if (reels.length() == 0) { text("No Reels yet."); return }
        val item = reels.getJSONObject(index); val video = item.getString("video")
        val youtube = item.getString("youtube")
        if (video.isNotEmpty()) {
            val view = VideoView(this).also { this.video = it }
            box.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * .53).toInt())
            view.setVideoURI(Uri.parse(System.getProperty("reader.server", "https://community.example") + "/media/$video"))
            // Loops once prepared, but starts only if this view is still the current one.
            view.setOnPreparedListener { it.isLooping = true; if (this.video === view) view.start() }
            view.setOnErrorListener { _, _, _ -> message("Video unavailable."); true }
            // Swipe up for the next reel, swipe down for the previous one, tap to pause or resume.
            var y = 0f
            view.setOnTouchListener { _, e -> when (e.action) {
                MotionEvent.ACTION_DOWN -> y = e.y
                MotionEvent.ACTION_UP -> when {
                    // A finger moving up more than 45 dp advances; down more than 45 dp goes back
                    // unless at the first reel; anything shorter toggles play and pause.
                    y - e.y > dp(45) -> next()
                    e.y - y > dp(45) && index > 0 -> { index--; reel() }
                    else -> if (view.isPlaying) view.pause() else view.start()
                }
            }; true }
        } else if (youtube.isNotBlank()) button("Play on YouTube") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$youtube")))
        } else {
            val image = ImageView(this).also { box.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, dp(290)) }
            // Reels with neither video nor YouTube id show an image loaded by a task.
            runTask { showPoster(image, item) }
        }
        text("${item.getString("author")} · ${item.getString("title")}")
        row().apply {
            button("Previous", this) { if (index > 0) { index--; reel() } }
            // lateinit lets the click listener pass the button itself to the like task; the empty
            // action is replaced right after creation.
            lateinit var like: Button
            like = button(if (item.optBoolean("liked")) "Liked" else "Like", this) {}
            like.setOnClickListener { runTask { toggleLike(item, like) } }
            button("Next", this) { next() }
        }
    }

    private fun next() {
        val s = session!!
        // Moves within the loaded page first; only at its end is another page requested, and only
        // if the session still has a non-null "before" value.
        if (index + 1 < s.getJSONArray("reels").length()) { index++; reel() }
        else if (!s.isNull("before")) {
            val expectedGeneration = generation
            runTask { next(s, expectedGeneration) }
        }
        else message("You’re caught up.")
    }

    private fun devices(start: () -> Unit) {
        val required = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // If both permissions are already granted the action runs at once; otherwise it waits for
        // the permission result.
        if (required.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            start()
        } else {
            permission = start
            // Request code 5 is what onRequestPermissionsResult checks for.
            requestPermissions(required, 5)
        }
    }

    private var permission: (() -> Unit)? = null
    override fun onRequestPermissionsResult(
        n: Int,
        p: Array<out String>,
        r: IntArray
    ) {
        super.onRequestPermissionsResult(n, p, r)
        // Both results must be granted; a partial grant or a cancelled dialog shows the message
        // instead.
        if (n == 5 && r.size == 2 && r.all { it == PackageManager.PERMISSION_GRANTED })
            permission?.invoke()
        else
            message("Camera and microphone permission required.")
        // Cleared in every case so a later result cannot run a stale action.
        permission = null
    }

    private fun host() {
        reset(); button("Back") { home() }; text("Go live", true)
        val title = input("Broadcast title")
        text("Starting shares your camera and microphone with viewers.")
        button("Start broadcast") {
            // The title is trimmed before the length check, so "  a " is rejected.
            if (title.text.trim().length < 3) message("Enter a longer title.")
            else devices { runTask { hostLive(title) } }
        }
    }

    internal fun meet() {
        reset(); button("Back") { home() }; text("Video meetings", true)
        text("Encrypted meetings require the separate key from the host. Your camera and microphone start after admission.")
        val code = input("Meeting code")
        val passcode = input("Passcode if required")
        val key = input("Meeting encryption key").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        button("Join meeting") {
            val value = code.text.toString().trim().lowercase().substringAfterLast('/')
            // Codes must be 5 to 60 lowercase letters, digits or hyphens; permissions are
            // requested only after the code passes.
            if (value.matches(Regex("[a-z0-9-]{5,60}"))) devices {
                call(value, "", false, passcode.text.toString(), key.text.toString().trim())
            } else message("Check your meeting code.")
        }
        val topic = input("New meeting title")
        button("Start meeting") {
            devices { runTask { meet(topic) } }
        }
    }

    /**
     * Produces the same alphabet and unpadded form that call's key check accepts; 32 bytes become
     * 43 characters.
     */
    internal fun encodeMeeting(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    internal fun call(code: String, live: String, broadcasting: Boolean, pass: String, secret: String = "", created: Boolean = false) {
        // A meeting key is 32 bytes as unpadded URL-safe Base64, so its last character carries only 4 bits.
        if (code != "" && !secret.matches(Regex("[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]"))) {
            message("Paste the separate encryption key from the host."); return
        }
        reset()
        // These fields are set before the task starts so leave and onStop can see that a call is
        // active.
        meeting = code
        stream = live
        this.broadcasting = broadcasting
        text(
            when {
                code != "" -> "Meeting · $code"
                broadcasting -> "Your broadcast"
                else -> "Live"
            },
            true
        )
        // Only the creator of a meeting gets the copy button, since only they hold the new key.
        if (created) button("Copy private meeting key") {
            val clip = ClipData.newPlainText("Meeting key", secret)
            // On API 33 and later the clip is flagged sensitive.
            if (Build.VERSION.SDK_INT >= 33) clip.description.extras =
                PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
            getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
            message("Share the key privately, separately from the invitation.")
        }
        val status = text("Connecting…")
        val controls = row().apply { button("Leave", this) {
            leave()
            home()
        } }
        val viewArea = text("")
        val videoBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; box.addView(this) }
        // Kept so leave can cancel this call's task.
        pageJob = runTask {
            CommunityCall(code, live, broadcasting, this@Community, pass, secret, status, viewArea,
            controls, videoBox)(this)
        }
    }

    internal fun leave() {
        // Old values are copied before the fields are cleared, so the cleanup task still knows
        // which stream, meeting and peer to close.
        val oldStream = stream
        val oldMeeting = meeting
        val oldPeer = peer
        stream = ""
        meeting = ""
        val wasBroadcasting = this.broadcasting
        this.broadcasting = false
        peer = null
        publishing = false
        pageJob?.cancel()
        // Each renderer is detached from its track before release, then the map is emptied.
        tiles.forEach { (track, renderer) ->
            track.removeRenderer(renderer)
            renderer.release()
        }
        tiles.clear()
        room?.disconnect()
        room?.release()
        room = null
        // A separate scope rather than the activity scope, so cancelling the activity scope in
        // onDestroy does not cancel this cleanup.
        CoroutineScope(Dispatchers.IO).launch { leaveOnServer(wasBroadcasting, oldStream, oldMeeting, oldPeer) }
    }

    override fun onStop() {
        video?.pause()
        // A call or broadcast is ended whenever the activity stops, and the user returns to home.
        if (stream != "" || meeting != "") {
            leave()
            home()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Cancels every task launched through runTask.
        scope.cancel()
        video?.stopPlayback()
        super.onDestroy()
    }
}
