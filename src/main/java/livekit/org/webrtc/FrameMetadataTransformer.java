/*
 * Wraps a native frame metadata transformer handle for either the send side or the receive side.
 * Every method except getDirection first checks that the handle is nonzero, then passes it to a
 * static native method. dispose releases the native reference and zeroes the handle, so later
 * calls to those methods throw IllegalStateException. getNativeFrameTransformer exposes the
 * underlying transformer pointer, so the object can serve as a stage of a FrameTransformerChain.
 */
package livekit.org.webrtc;

public class FrameMetadataTransformer implements FrameTransformer {
  public enum Direction {
    SEND(0),
    RECEIVE(1);

    private final int value;

    /**
     * FrameMetadataTransformerFactory passes this int to native code to choose the side: SEND is 0
     * and RECEIVE is 1.
     */
    Direction(int value) {
      this.value = value;
    }

    int getValue() {
      return value;
    }
  }

  private long nativeFrameMetadataTransformer;
  private final Direction direction;

  FrameMetadataTransformer(long nativeFrameMetadataTransformer, Direction direction) {
    this.nativeFrameMetadataTransformer = nativeFrameMetadataTransformer;
    this.direction = direction;
  }

  public Direction getDirection() {
    return direction;
  }

  public void setEnabled(boolean enabled) {
    checkExists();
    nativeSetEnabled(nativeFrameMetadataTransformer, enabled);
  }

  public boolean isEnabled() {
    checkExists();
    return nativeIsEnabled(nativeFrameMetadataTransformer);
  }

  public FrameMetadata lookup(long rtpTimestamp) {
    checkExists();
    return nativeLookup(nativeFrameMetadataTransformer, rtpTimestamp);
  }

  /**
   * Calling dispose a second time throws IllegalStateException instead of releasing the reference
   * twice.
   */
  public void dispose() {
    checkExists();
    JniCommon.nativeReleaseRef(nativeFrameMetadataTransformer);
    nativeFrameMetadataTransformer = 0;
  }

  @Override
  public long getNativeFrameTransformer() {
    checkExists();
    return nativeGetFrameTransformer(nativeFrameMetadataTransformer);
  }

  /**
   * Returns the native reference for this class.
   */
  long getNativeFrameMetadataTransformer() {
    checkExists();
    return nativeFrameMetadataTransformer;
  }

  private void checkExists() {
    if (nativeFrameMetadataTransformer == 0) {
      throw new IllegalStateException("FrameMetadataTransformer has been disposed.");
    }
  }

  private static native long nativeGetFrameTransformer(long nativeFrameMetadataTransformer);

  private static native boolean nativeIsEnabled(long nativeFrameMetadataTransformer);

  private static native FrameMetadata nativeLookup(
          long nativeFrameMetadataTransformer, long rtpTimestamp);

  private static native void nativeSetEnabled(long nativeFrameMetadataTransformer, boolean enabled);
}
