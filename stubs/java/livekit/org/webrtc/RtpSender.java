/*
 * Stand-in for the WebRTC build's RtpSender: sends a track's frames, passing each through the
 * frame transformer installed on it, keyed by the frame's 90 kHz RTP timestamp.
 */
package livekit.org.webrtc;

public class RtpSender {
  private FrameTransformer frameTransformer;

  public void setFrameTransformer(FrameTransformer frameTransformer) {
    this.frameTransformer = frameTransformer;
  }

  /** Returns the RTP timestamp the frame was sent with. */
  public long send(VideoFrame frame) {
    long rtpTimestamp = (frame.getTimestampNs() / 1_000_000L * 90L) & 0xFFFFFFFFL;
    FrameTransformer transformer = frameTransformer;
    if (transformer != null) {
      JniCommon.nativeTransformFrame(
          transformer.getNativeFrameTransformer(), rtpTimestamp, frame.getFrameMetadata());
    }
    return rtpTimestamp;
  }
}
