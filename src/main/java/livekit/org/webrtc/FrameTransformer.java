/*
 * Lets any transformer expose a native handle, which FrameTransformerChain combines.
 */
package livekit.org.webrtc;

public interface FrameTransformer {
    /**
     * Returns the native reference for this class.
     */
    long getNativeFrameTransformer();
}
