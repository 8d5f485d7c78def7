/*
 * Stand-in for the WebRTC build's FrameCryptor: a cryptor made for one sender or receiver and
 * participant, not yet installed on it.
 */
package livekit.org.webrtc;

public class FrameCryptor {
  final Object rtpEndpoint;
  final String participantId;
  final FrameCryptorAlgorithm algorithm;
  final FrameCryptorKeyProvider keyProvider;

  FrameCryptor(Object rtpEndpoint, String participantId, FrameCryptorAlgorithm algorithm,
      FrameCryptorKeyProvider keyProvider) {
    this.rtpEndpoint = rtpEndpoint;
    this.participantId = participantId;
    this.algorithm = algorithm;
    this.keyProvider = keyProvider;
  }
}
