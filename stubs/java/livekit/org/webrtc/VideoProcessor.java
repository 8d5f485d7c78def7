/*
 * Stand-in for the WebRTC build's VideoProcessor: sits between a capturer and a sink, and may
 * crop, scale or drop each frame as the capturer's adaptation parameters say.
 */
package livekit.org.webrtc;

public interface VideoProcessor {
  class FrameAdaptationParameters {
    public final int cropX;
    public final int cropY;
    public final int cropWidth;
    public final int cropHeight;
    public final int scaleWidth;
    public final int scaleHeight;
    public final long timestampNs;
    public final boolean drop;

    public FrameAdaptationParameters(int cropX, int cropY, int cropWidth, int cropHeight,
        int scaleWidth, int scaleHeight, long timestampNs, boolean drop) {
      this.cropX = cropX;
      this.cropY = cropY;
      this.cropWidth = cropWidth;
      this.cropHeight = cropHeight;
      this.scaleWidth = scaleWidth;
      this.scaleHeight = scaleHeight;
      this.timestampNs = timestampNs;
      this.drop = drop;
    }
  }

  void onCapturerStarted(boolean success);

  void onCapturerStopped();

  void onFrameCaptured(VideoFrame frame);

  default void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters parameters) {
    VideoFrame adapted = applyFrameAdaptationParameters(frame, parameters);
    if (adapted != null) {
      onFrameCaptured(adapted);
      adapted.release();
    }
  }

  void setSink(VideoSink sink);

  /** Returns a new frame on a cropped and scaled buffer, or null when the frame is dropped. */
  static VideoFrame applyFrameAdaptationParameters(VideoFrame frame, FrameAdaptationParameters parameters) {
    if (parameters.drop) {
      return null;
    }
    VideoFrame.Buffer adapted = frame.getBuffer().cropAndScale(parameters.cropX, parameters.cropY,
        parameters.cropWidth, parameters.cropHeight, parameters.scaleWidth, parameters.scaleHeight);
    return new VideoFrame(adapted, frame.getRotation(), parameters.timestampNs, frame.getFrameMetadata());
  }
}
