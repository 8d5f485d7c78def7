/*
 * Stand-in for the WebRTC build's FrameCryptorKeyProvider: the shared key a cryptor encrypts with.
 */
package livekit.org.webrtc;

public class FrameCryptorKeyProvider {
  final byte[] sharedKey;

  public FrameCryptorKeyProvider(byte[] sharedKey) {
    this.sharedKey = sharedKey;
  }
}
