/*
 * Stand-in for the WebRTC build's FrameCryptorAlgorithm.
 */
package livekit.org.webrtc;

public enum FrameCryptorAlgorithm {
  AES_GCM
}
