/*
 * Creates a FrameMetadataTransformer by passing the direction's int value to native code, then
 * wraps the returned handle together with that same direction.
 */
package livekit.org.webrtc;

public class FrameMetadataTransformerFactory {
  public static FrameMetadataTransformer createFrameMetadataTransformer(
          FrameMetadataTransformer.Direction direction) {
    return new FrameMetadataTransformer(nativeCreateFrameMetadataTransformer(direction.getValue()), direction);
  }

  private static native long nativeCreateFrameMetadataTransformer(int direction);
}
