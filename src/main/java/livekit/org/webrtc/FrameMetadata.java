/*
 * Holds the values that a transformer lookup returns for one frame: a user timestamp, a frame id
 * and user data.
 */
package livekit.org.webrtc;

public class FrameMetadata {
  private final long userTimestampUs;
  private final long frameId;
  private final byte[] userData;

  public FrameMetadata(long userTimestampUs, long frameId, byte[] userData) {
    this.userTimestampUs = userTimestampUs;
    this.frameId = frameId;
    this.userData = userData;
  }

  public long getUserTimestampUs() {
    return userTimestampUs;
  }

  public long getFrameId() {
    return frameId;
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public byte[] getUserData() {
    return userData;
  }
}
