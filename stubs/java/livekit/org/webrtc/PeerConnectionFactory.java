/*
 * Stand-in for the WebRTC build's PeerConnectionFactory: creating one loads the native library
 * that the frame transformer classes call (built from stubs/jni/webrtc.c).
 */
package livekit.org.webrtc;

public class PeerConnectionFactory {
  private static boolean loaded;

  static synchronized void loadNativeLibrary() {
    if (!loaded) {
      System.loadLibrary("jingle_peerconnection_so");
      loaded = true;
    }
  }

  public PeerConnectionFactory() {
    loadNativeLibrary();
  }
}
