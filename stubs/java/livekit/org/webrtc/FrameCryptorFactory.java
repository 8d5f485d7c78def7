/*
 * Stand-in for the WebRTC build's FrameCryptorFactory.
 */
package livekit.org.webrtc;

public class FrameCryptorFactory {
  public static FrameCryptor createUninstalledFrameCryptor(PeerConnectionFactory factory,
      RtpSender sender, String participantId, FrameCryptorAlgorithm algorithm,
      FrameCryptorKeyProvider keyProvider) {
    return new FrameCryptor(sender, participantId, algorithm, keyProvider);
  }

  public static FrameCryptor createUninstalledFrameCryptor(PeerConnectionFactory factory,
      RtpReceiver receiver, String participantId, FrameCryptorAlgorithm algorithm,
      FrameCryptorKeyProvider keyProvider) {
    return new FrameCryptor(receiver, participantId, algorithm, keyProvider);
  }
}
