/*
 * Stand-in for the WebRTC build's VideoSink.
 */
package livekit.org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
