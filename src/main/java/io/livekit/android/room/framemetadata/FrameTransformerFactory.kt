/*
 * Creates the WebRTC frame transformers that frame-metadata handling installs: a metadata
 * transformer for one direction, a two-stage chain, and frame cryptors for a sender or a receiver.
 */
package io.livekit.android.room.framemetadata

import livekit.org.webrtc.FrameCryptor
import livekit.org.webrtc.FrameCryptorAlgorithm
import livekit.org.webrtc.FrameCryptorKeyProvider
import livekit.org.webrtc.FrameMetadataTransformer
import livekit.org.webrtc.FrameTransformer
import livekit.org.webrtc.FrameTransformerChain
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender

interface FrameTransformerFactory {
    fun createFrameMetadataTransformer(direction: FrameMetadataTransformer.Direction): FrameMetadataTransformer

    fun createChain(first: FrameTransformer, second: FrameTransformer): FrameTransformerChain

    fun createFrameCryptor(
        sender: RtpSender,
        participantId: String,
        algorithm: FrameCryptorAlgorithm,
        keyProvider: FrameCryptorKeyProvider,
    ): FrameCryptor

    fun createFrameCryptor(
        receiver: RtpReceiver,
        participantId: String,
        algorithm: FrameCryptorAlgorithm,
        keyProvider: FrameCryptorKeyProvider,
    ): FrameCryptor
}
