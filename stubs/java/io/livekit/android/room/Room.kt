/*
 * Stand-in for the LiveKit Android SDK's Room and participants. It connects to nothing: it keeps
 * in memory the server URL and token it was given, which of its own tracks are enabled, and the
 * video track that turning the camera on publishes.
 */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.RoomOptions
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.framemetadata.FrameMetadataStampingProcessor
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.TrackPublication

class Room(val context: Context, val options: RoomOptions) {
    enum class State { DISCONNECTED, CONNECTED }

    var state = State.DISCONNECTED
        private set
    var url: String? = null
        private set
    var token: String? = null
        private set
    val localParticipant = LocalParticipant()
    val remoteParticipants = mutableMapOf<String, RemoteParticipant>()

    suspend fun connect(url: String, token: String) {
        require(url.startsWith("ws://") || url.startsWith("wss://")) { "Not a LiveKit URL: $url" }
        this.url = url
        this.token = token
        state = State.CONNECTED
    }

    fun initVideoRenderer(renderer: TextureViewRenderer) {
        renderer.initialized = true
    }

    fun disconnect() {
        localParticipant.trackPublications.clear()
        localParticipant.isMicrophoneEnabled = false
        remoteParticipants.clear()
        state = State.DISCONNECTED
    }

    fun release() {
        disconnect()
    }

    open class Participant {
        val trackPublications = mutableMapOf<String, TrackPublication>()
    }

    inner class LocalParticipant : Participant() {
        var isMicrophoneEnabled = false

        suspend fun setMicrophoneEnabled(enabled: Boolean) {
            check(state == State.CONNECTED) { "Not connected" }
            isMicrophoneEnabled = enabled
        }

        suspend fun setCameraEnabled(enabled: Boolean) {
            check(state == State.CONNECTED) { "Not connected" }
            trackPublications.remove(CAMERA)
            if (enabled) {
                val track = LocalVideoTrack(CAMERA, FrameMetadataStampingProcessor(null))
                trackPublications[CAMERA] = TrackPublication(CAMERA, track)
            }
        }
    }

    class RemoteParticipant : Participant()

    private companion object {
        const val CAMERA = "camera"
    }
}
