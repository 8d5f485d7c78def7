/*
 * Wraps an optional inner processor so that frames reach the downstream sink only through deliver,
 * where the current state stamps them. With an inner processor, capture events and frames are
 * forwarded to it, and its output comes back through stampingSink. Without one, this processor
 * adapts frames itself. state may be replaced at any time; each frame uses whichever state is
 * current when it is delivered.
 */
package io.livekit.android.room.framemetadata

import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink

/**
 * A [VideoProcessor] decorator that stamps the metadata of [state] onto every frame it delivers,
 * whether the frame comes out of [inner] or is captured directly.
 */
class FrameMetadataStampingProcessor(
    private val inner: VideoProcessor?,
) : VideoProcessor {

    /**
     * Downstream sink. While it is null, deliver drops frames without stamping them.
     */
    @Volatile
    private var sink: VideoSink? = null

    @Volatile
    var state: FrameMetadataStampState = FrameMetadataStampState()

    /** The sink handed to [inner], so its output is stamped before it is delivered. */
    private val stampingSink = VideoSink { frame -> deliver(frame) }

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
        // inner gets stampingSink rather than the real sink, so its output passes through deliver;
        // clearing the sink also clears inner's.
        inner?.setSink(if (sink != null) stampingSink else null)
    }

    override fun onCapturerStarted(success: Boolean) {
        inner?.onCapturerStarted(success)
    }

    override fun onCapturerStopped() {
        inner?.onCapturerStopped()
    }

    override fun onFrameCaptured(
        frame: VideoFrame,
        parameters: VideoProcessor.FrameAdaptationParameters,
    ) {
        // Delegate adaptation to inner; its output reaches the stampingSink.
        val inner = inner
        if (inner != null) {
            inner.onFrameCaptured(frame, parameters)
            return
        }

        // Without inner, adapt here and release the adapted frame once it is delivered.
        val adapted = VideoProcessor.applyFrameAdaptationParameters(frame, parameters) ?: return
        deliver(adapted)
        // The adapted frame was created here, so it is released after delivery. stamp may have
        // passed it on unchanged or built a new frame on its buffer.
        adapted.release()
    }

    /**
     * Passes the frame to [inner], or stamps and delivers it directly when there is none.
     */
    override fun onFrameCaptured(frame: VideoFrame) {
        val inner = inner
        if (inner != null) {
            inner.onFrameCaptured(frame)
            return
        }
        deliver(frame)
    }

    private fun deliver(frame: VideoFrame) {
        // When sink is null, stamp is not called, so no frame id is used up.
        sink?.onFrame(state.stamp(frame))
    }
}
