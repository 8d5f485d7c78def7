/*
 * Combines two transformers into one native chain built from their native handles. The chain is
 * itself a FrameTransformer, so chains can be nested. dispose releases only the chain's own
 * reference, not the stages', and zeroes the handle; later calls then throw IllegalStateException.
 */
package livekit.org.webrtc;

public class FrameTransformerChain implements FrameTransformer {
  private long nativeFrameTransformerChain;

  public FrameTransformerChain(FrameTransformer first, FrameTransformer second) {
    if (first == null || second == null) {
      throw new IllegalArgumentException("Chain stages must not be null.");
    }

    // A FrameMetadataTransformer or chain that was already disposed throws here when its handle is
    // read.
    nativeFrameTransformerChain = nativeCreateFrameTransformerChain(
            first.getNativeFrameTransformer(), second.getNativeFrameTransformer());
  }

  @Override
  public long getNativeFrameTransformer() {
    checkExists();
    return nativeFrameTransformerChain;
  }

  public void dispose() {
    checkExists();
    JniCommon.nativeReleaseRef(nativeFrameTransformerChain);
    nativeFrameTransformerChain = 0;
  }

  private void checkExists() {
    if (nativeFrameTransformerChain == 0) {
      throw new IllegalStateException("FrameTransformerChain has been disposed.");
    }
  }

  private static native long nativeCreateFrameTransformerChain(long first, long second);
}
