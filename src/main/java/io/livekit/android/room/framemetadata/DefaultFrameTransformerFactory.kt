/*
 * Supplies the WebRTC frame transformers that frame-metadata handling needs: metadata transformers
 * for one direction, two-stage chains, and frame cryptors for a sender or a receiver. Each method
 * passes straight through to a static factory or constructor in the WebRTC bindings. Only the
 * cryptor overloads use the held PeerConnectionFactory, and they differ only in whether a sender
 * or a receiver is passed on.
 */
package io.livekit.android.room.framemetadata

import livekit.org.webrtc.FrameCryptor
import livekit.org.webrtc.FrameCryptorAlgorithm
import livekit.org.webrtc.FrameCryptorFactory
import livekit.org.webrtc.FrameCryptorKeyProvider
import livekit.org.webrtc.FrameMetadataTransformer
import livekit.org.webrtc.FrameMetadataTransformerFactory
import livekit.org.webrtc.FrameTransformer
import livekit.org.webrtc.FrameTransformerChain
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender

internal class DefaultFrameTransformerFactory(
    private val peerConnectionFactory: PeerConnectionFactory,
) : FrameTransformerFactory {

    override fun createFrameMetadataTransformer(direction: FrameMetadataTransformer.Direction): FrameMetadataTransformer =
        FrameMetadataTransformerFactory.createFrameMetadataTransformer(direction)

    /**
     * The chain keeps the two transformers in the order given, first then second.
     */
    override fun createChain(first: FrameTransformer, second: FrameTransformer): FrameTransformerChain =
        FrameTransformerChain(first, second)

    /**
     * Builds a cryptor through createUninstalledFrameCryptor for an outgoing sender, passing the
     * participant id, algorithm and key provider along unchanged.
     */
    override fun createFrameCryptor(
        sender: RtpSender,
        participantId: String,
        algorithm: FrameCryptorAlgorithm,
        keyProvider: FrameCryptorKeyProvider,
    ): FrameCryptor = FrameCryptorFactory.createUninstalledFrameCryptor(
        peerConnectionFactory,
        sender,
        participantId,
        algorithm,
        keyProvider,
    )

    /**
     * Same as the sender overload, but for an incoming receiver.
     */
    override fun createFrameCryptor(
        receiver: RtpReceiver,
        participantId: String,
        algorithm: FrameCryptorAlgorithm,
        keyProvider: FrameCryptorKeyProvider,
    ): FrameCryptor = FrameCryptorFactory.createUninstalledFrameCryptor(
        peerConnectionFactory,
        receiver,
        participantId,
        algorithm,
        keyProvider,
    )
}
