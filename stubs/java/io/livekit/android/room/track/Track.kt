/*
 * Stand-in for the LiveKit Android SDK's tracks. A video track hands each frame to the renderers
 * added to it; a local one also sends it through its RTP sender, where an attached frame metadata
 * transformer sees it, after the track's stamping processor (if any) has stamped it.
 */
package io.livekit.android.room.track

import io.livekit.android.room.framemetadata.FrameMetadataStampState
import io.livekit.android.room.framemetadata.FrameMetadataStampingProcessor
import livekit.org.webrtc.FrameMetadataTransformer
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

open class Track(val name: String, val sid: String)

open class VideoTrack(name: String, sid: String) : Track(name, sid) {
    protected val renderers = mutableListOf<VideoSink>()

    fun addRenderer(renderer: VideoSink) {
        renderers += renderer
    }

    fun removeRenderer(renderer: VideoSink) {
        renderers -= renderer
    }
}

class LocalVideoTrack(
    name: String,
    val frameMetadataStamper: FrameMetadataStampingProcessor?,
) : VideoTrack(name, name) {
    val frameMetadataStampState = FrameMetadataStampState()
    private val sender = RtpSender()
    private val sink = VideoSink { frame ->
        renderers.forEach { it.onFrame(frame) }
        sender.send(frame)
    }

    init {
        frameMetadataStamper?.state = frameMetadataStampState
        frameMetadataStamper?.setSink(sink)
    }

    /** A frame from the camera: through the stamping processor when there is one, else straight out. */
    fun capture(frame: VideoFrame) {
        if (frameMetadataStamper != null) frameMetadataStamper.onFrameCaptured(frame) else sink.onFrame(frame)
    }

    fun attachFrameMetadataTransformer(transformer: FrameMetadataTransformer) {
        sender.setFrameTransformer(transformer)
    }

    fun detachFrameMetadataTransformer() {
        sender.setFrameTransformer(null)
    }
}

class RemoteVideoTrack(name: String, sid: String) : VideoTrack(name, sid) {
    var frameMetadataTransformer: FrameMetadataTransformer? = null
}
