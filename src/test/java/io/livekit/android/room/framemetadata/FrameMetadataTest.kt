package io.livekit.android.room.framemetadata

import io.livekit.android.dagger.RTCModule
import io.livekit.android.room.track.FrameMetadataPublishOptions
import io.livekit.android.room.track.LocalVideoTrack
import livekit.org.webrtc.FrameMetadataTransformer
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.VideoFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameMetadataTest {
    private val made = mutableListOf<FrameMetadataTransformer>()
    private val real = RTCModule.frameTransformerFactory(PeerConnectionFactory())
    /** The app's factory, noting each transformer it makes so the test can look frames up. */
    private val manager = FrameMetadataManager_Factory.newInstance(object : FrameTransformerFactory by real {
        override fun createFrameMetadataTransformer(direction: FrameMetadataTransformer.Direction) =
            real.createFrameMetadataTransformer(direction).also { made += it }
    })
    private val buffer = object : VideoFrame.Buffer {
        override fun getWidth() = 64
        override fun getHeight() = 48
        override fun cropAndScale(x: Int, y: Int, w: Int, h: Int, sw: Int, sh: Int) = this
        override fun release() {}
    }

    /** Sends a camera frame captured at ms and returns the RTP timestamp it went out with. */
    private fun send(track: LocalVideoTrack, ms: Long): Long {
        track.capture(VideoFrame(buffer, 0, ms * 1_000_000))
        return ms * 90
    }

    @Test fun publishedFramesAreStampedAndLookedUpByRtpTimestamp() {
        val track = LocalVideoTrack("camera", FrameMetadataStampingProcessor(null))
        manager.addPublishedTrack(track, FrameMetadataPublishOptions(timestamp = true, frameId = true))
        val sent = made.single()
        assertEquals(FrameMetadataTransformer.Direction.SEND, sent.direction)
        val first = send(track, 1000)
        val second = send(track, 1033)
        assertEquals(1L, sent.lookup(first).frameId)
        assertEquals(2L, sent.lookup(second).frameId)
        assertTrue(sent.lookup(second).userTimestampUs > 0)
        assertNull(sent.lookup(first + 1))

        sent.isEnabled = false
        assertNull(sent.lookup(send(track, 1066)))
        sent.isEnabled = true

        manager.removePublishedTrack(track)
        assertTrue(!track.frameMetadataStampState.isArmed)
        // A second publish with nothing to stamp registers no transformer.
        manager.addPublishedTrack(track, FrameMetadataPublishOptions())
        assertEquals(1, made.size)
    }
}
