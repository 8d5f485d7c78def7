/*
 * Builds FrameMetadataManager instances for Dagger: get() fetches a FrameTransformerFactory from
 * the injected provider and passes it to the constructor through newInstance.
 */
package io.livekit.android.room.framemetadata;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FrameMetadataManager_Factory implements Factory<FrameMetadataManager> {
  private final Provider<FrameTransformerFactory> factoryProvider;

  public FrameMetadataManager_Factory(Provider<FrameTransformerFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  @Override
  public FrameMetadataManager get() {
    // Each call yields a new manager; whether the transformer factory is shared depends on the
    // provider.
    return newInstance(factoryProvider.get());
  }

  public static FrameMetadataManager_Factory create(Provider<FrameTransformerFactory> factoryProvider) {
    return new FrameMetadataManager_Factory(factoryProvider);
  }

  public static FrameMetadataManager newInstance(FrameTransformerFactory factory) {
    return new FrameMetadataManager(factory);
  }
}
