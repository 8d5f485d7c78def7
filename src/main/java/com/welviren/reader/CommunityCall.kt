/*
 * Runs a community session either as a meeting, reached by a code, or as a live stream. A meeting
 * join stores the peer id and token on Community, then polling events add admit buttons, connect
 * media, mute, show recording state or leave. connect opens the LiveKit room, encrypted with the
 * secret only for meetings. On a live stream the host renews its air state every 15 seconds, while
 * viewers poll status and leave once it is off air.
 */
package com.welviren.reader

import android.widget.LinearLayout
import android.widget.TextView
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.e2ee.E2EEOptions
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class CommunityCall(
    private val code: String,
    private val live: String,
    private val host: Boolean,
    private val community: Community,
    private val pass: String,
    private val secret: String,
    private val status: TextView,
    private val recording: TextView,
    private val buttons: LinearLayout,
    private val screen: LinearLayout
) { suspend operator fun invoke(scope: CoroutineScope) {
    // with a meeting code, join the meeting and poll its events; otherwise follow the live stream
    if (code != "") {
        val base = "/meet/$code"
        // The key is the SHA-256 digest of one string built from the code and the secret, so it is
        // always 32 bytes long.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("tvm-check/$code/$secret".toByteArray())
        val body = JSONObject().put("passcode", pass).put("encrypted", community.encodeMeeting(key)).toString()
        val join = JSONObject(Api.request("$base/join", body, true))
        val peer = JSONObject().put("id", join.getInt("id")).put("token", join.getString("token"))
        // The poll loop reads id and token back from this same object on each pass.
        community.peer = peer
        // A peer in the waiting room gets no media until an "admitted" event arrives; otherwise
        // the join response itself is treated as the admission data.
        if (join.optBoolean("in_waiting_room")) status.text = "Waiting for the host…" else admitted(recording, base, peer, code, community, secret, buttons, status, scope, screen, join)
        while (scope.isActive) {
            val id = peer.getInt("id")
            val token = peer.getString("token")
            val events = JSONArray(Api.request("$base/poll?id=$id&token=${Api.encode(token)}"))
            // "denied", "ended" and "removed" leave the room, go home and end invoke; any other
            // type is ignored.
            for (i in 0 until events.length()) { val event = events.getJSONObject(i); when (event.optString("type")) {
                "waiting" -> waiting(community, base, peer, event)
                "admitted" -> admitted(recording, base, peer, code, community, secret, buttons, status, scope, screen, event)
                "denied" -> { community.leave(); community.home(); return }
                "mute" -> community.room?.localParticipant?.setMicrophoneEnabled(false)
                "recording" -> recording.text = if (event.optBoolean("on")) "Recording in progress" else ""
                "ended" -> { community.leave(); community.home(); return }
                "removed" -> { community.leave(); community.home(); return }
            } }
        }
        return
    }
    val join = JSONObject(Api.request("/live/$live/pass", ""))
    connect(code, community, secret, buttons, status, scope, screen, join, host)
    // on_air defaults to true, so a status reply without that field keeps a viewer in the stream.
    while (scope.isActive) { if (host) Api.request("/live/$live/air", "on=1") else { val s = JSONObject(Api.request("/live/$live/status")); if (!s.optBoolean("on_air", true)) { community.leave(); community.home(); return } } ; delay(15000) }
} private suspend fun connect(code: String, community: Community, secret: String, buttons: LinearLayout, status: TextView, scope: CoroutineScope, screen: LinearLayout, join: JSONObject, host: Boolean) { val room = if (code == "") LiveKit.create(community.applicationContext) else LiveKit.create(community.applicationContext, RoomOptions(e2eeOptions = E2EEOptions(secret)))
        community.room = room
        room.connect(join.getString("url"), join.getString("token"))
        community.publishing = host
        if (host) {
          room.localParticipant.setMicrophoneEnabled(true)
          room.localParticipant.setCameraEnabled(true)
          // The speaking and video flags are captured by the click handlers; each click flips one
          // and applies it inside runTask, so the label follows the last requested state.
          val speaking = Ref.BooleanRef().apply { element = true }
          val mute = community.button("Mute", buttons, {})
          mute.setOnClickListener {
            community.runTask { toggleMicrophone(speaking, room, mute) }
          }
          val video = Ref.BooleanRef().apply { element = true }
          val camera = community.button("Video off", buttons, {})
          camera.setOnClickListener {
            community.runTask { toggleCamera(video, room, camera) }
          }
        }
        status.text = "Connected"
        // Watching runs in its own coroutine, so connect returns and the caller's loop goes on.
        scope.launch {
          syncVideoTiles(this, room, community, screen)
        }
}
 /**
  * Only LiveKit media is accepted; any other value throws out of invoke. An admitted peer always
  * connects with host set to true, so it publishes and gets Mute and Video buttons.
  */
 private suspend fun admitted(recording: TextView, base: String, peer: JSONObject, code: String, community: Community, secret: String, buttons: LinearLayout, status: TextView, scope: CoroutineScope, screen: LinearLayout, admitted: JSONObject) { check(admitted.optString("media") == "livekit")
        recording.text = if (admitted.optBoolean("recording")) "Recording in progress" else ""
        val join = JSONObject(Api.request("$base/lk-token", peer.toString(), true))
      connect(code, community, secret, buttons, status, scope, screen, join, true)
      // Peers already waiting when this peer is admitted get the same admit buttons as later
      // "waiting" events.
      val peers = admitted.optJSONArray("waiting") ?: JSONArray()
      for (n in 0 until peers.length()) waiting(community, base, peer, peers.getJSONObject(n))
}
 /**
  * The handler is set after the button exists, so the button itself can be passed to admitTask.
  */
 private fun waiting(community: Community, base: String, peer: JSONObject, peerData: JSONObject) { val admit = community.button("Admit ${peerData.optString("name")}") {}; admit.setOnClickListener { community.runTask { admitWaitingGuest(base, peer, peerData, community, admit) } } }
}
