/*
 * Stand-in for the LiveKit Android SDK's video renderer: a View that keeps the last frame a track
 * gave it and draws nothing (there is no video device here).
 */
package io.livekit.android.renderer

import android.content.Context
import android.view.View
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : View(context), VideoSink {
    var initialized = false
    var lastFrame: VideoFrame? = null

    override fun onFrame(frame: VideoFrame) {
        lastFrame = frame
    }

    fun release() {
        initialized = false
        lastFrame = null
    }
}
