/*
 * Stand-in for the LiveKit Android SDK's frame metadata types: the values a frame carries, what may
 * supply them, which of them a published track stamps, and the conversions to and from WebRTC's
 * FrameMetadata.
 */
package io.livekit.android.room.track

import livekit.org.webrtc.VideoFrame

data class FrameMetadata(
    val userTimestampUs: Long = 0,
    val frameId: Long = 0,
    val userData: ByteArray? = null,
) {
    override fun equals(other: Any?): Boolean = other is FrameMetadata &&
        userTimestampUs == other.userTimestampUs && frameId == other.frameId &&
        userData.contentEquals(other.userData)

    override fun hashCode(): Int = (userTimestampUs * 31 + frameId).hashCode() * 31 + userData.contentHashCode()
}

fun interface FrameMetadataProvider {
    fun provide(frame: VideoFrame, base: FrameMetadata): FrameMetadata?
}

data class FrameMetadataPublishOptions(val timestamp: Boolean = false, val frameId: Boolean = false)

fun FrameMetadataPublishOptions.hasFeatures(): Boolean = timestamp || frameId

fun FrameMetadata.toRtc(): livekit.org.webrtc.FrameMetadata =
    livekit.org.webrtc.FrameMetadata(userTimestampUs, frameId, userData)

fun livekit.org.webrtc.FrameMetadata.toSdk(): FrameMetadata = FrameMetadata(userTimestampUs, frameId, userData)
