/*
 * Supplies a FrameTransformerFactory to Dagger. Each get() call pulls a PeerConnectionFactory from
 * its provider and hands it to the provider method on the RTCModule singleton. The static helper
 * forwards to RTCModule.INSTANCE and rejects a null result, so get() never returns null.
 */
package io.livekit.android.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.livekit.android.room.framemetadata.FrameTransformerFactory;

import javax.inject.Provider;

import livekit.org.webrtc.PeerConnectionFactory;

public final class RTCModule_FrameTransformerFactory$livekit_android_sdk_releaseFactory
        implements Factory<FrameTransformerFactory> {
  private final Provider<PeerConnectionFactory> peerConnectionFactoryProvider;

  public RTCModule_FrameTransformerFactory$livekit_android_sdk_releaseFactory(
      Provider<PeerConnectionFactory> peerConnectionFactoryProvider) {
    this.peerConnectionFactoryProvider = peerConnectionFactoryProvider;
  }

  @Override
  public FrameTransformerFactory get() {
    // The PeerConnectionFactory is resolved at each call rather than held here, so this class
    // keeps nothing between calls.
    return frameTransformerFactory$livekit_android_sdk_release(peerConnectionFactoryProvider.get());
  }

  public static RTCModule_FrameTransformerFactory$livekit_android_sdk_releaseFactory create(
      Provider<PeerConnectionFactory> peerConnectionFactoryProvider) {
    return new RTCModule_FrameTransformerFactory$livekit_android_sdk_releaseFactory(
        peerConnectionFactoryProvider);
  }

  public static FrameTransformerFactory frameTransformerFactory$livekit_android_sdk_release(
      PeerConnectionFactory peerConnectionFactory) {
    // Throws NullPointerException if the module method returns null.
    return Preconditions.checkNotNullFromProvides(
        RTCModule.INSTANCE.frameTransformerFactory$livekit_android_sdk_release(
            peerConnectionFactory));
  }
}
