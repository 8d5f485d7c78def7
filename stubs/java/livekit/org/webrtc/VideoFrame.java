/*
 * Stand-in for the WebRTC build's VideoFrame: a buffer, its rotation, its capture time and the
 * frame metadata it carries. Releasing the frame releases its buffer.
 */
package livekit.org.webrtc;

public class VideoFrame {
  public interface Buffer {
    int getWidth();

    int getHeight();

    Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);

    void release();
  }

  private final Buffer buffer;
  private final int rotation;
  private final long timestampNs;
  private final FrameMetadata frameMetadata;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    this(buffer, rotation, timestampNs, null);
  }

  public VideoFrame(Buffer buffer, int rotation, long timestampNs, FrameMetadata frameMetadata) {
    this.buffer = buffer;
    this.rotation = rotation;
    this.timestampNs = timestampNs;
    this.frameMetadata = frameMetadata;
  }

  public Buffer getBuffer() {
    return buffer;
  }

  public int getRotation() {
    return rotation;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  public FrameMetadata getFrameMetadata() {
    return frameMetadata;
  }

  public void release() {
    buffer.release();
  }
}
