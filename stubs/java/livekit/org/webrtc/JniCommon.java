/*
 * Stand-in for the WebRTC build's JniCommon: reference release of native objects, and the step
 * where an encoded outgoing frame passes through a native frame transformer (stubs/jni/webrtc.c).
 */
package livekit.org.webrtc;

public class JniCommon {
  static {
    PeerConnectionFactory.loadNativeLibrary();
  }

  public static native void nativeReleaseRef(long nativeRef);

  /** Runs the transformer (or chain) at handle over one sent frame with its RTP timestamp. */
  static native void nativeTransformFrame(long frameTransformer, long rtpTimestamp, FrameMetadata metadata);
}
