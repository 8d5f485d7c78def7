/*
 * Provides the WebRTC-side objects for Dagger; here the FrameTransformerFactory built on the
 * PeerConnectionFactory.
 */
package io.livekit.android.dagger

import io.livekit.android.room.framemetadata.DefaultFrameTransformerFactory
import io.livekit.android.room.framemetadata.FrameTransformerFactory
import livekit.org.webrtc.PeerConnectionFactory

object RTCModule {
    @JvmName("frameTransformerFactory\$livekit_android_sdk_release")
    internal fun frameTransformerFactory(peerConnectionFactory: PeerConnectionFactory): FrameTransformerFactory =
        DefaultFrameTransformerFactory(peerConnectionFactory)
}
