/*
 * Stand-in for the WebRTC build's RtpReceiver; the receive side of a track.
 */
package livekit.org.webrtc;

public class RtpReceiver {
}
