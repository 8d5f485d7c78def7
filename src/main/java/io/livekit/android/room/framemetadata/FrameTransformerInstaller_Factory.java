/*
 * Builds FrameTransformerInstaller instances for Dagger: get() asks the provider for a
 * FrameTransformerFactory, and newInstance passes it to the installer's constructor.
 */
package io.livekit.android.room.framemetadata;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FrameTransformerInstaller_Factory implements Factory<FrameTransformerInstaller> {
  private final Provider<FrameTransformerFactory> factoryProvider;

  public FrameTransformerInstaller_Factory(Provider<FrameTransformerFactory> factoryProvider) {
    this.factoryProvider = factoryProvider;
  }

  @Override
  public FrameTransformerInstaller get() {
    return newInstance(factoryProvider.get());
  }

  public static FrameTransformerInstaller_Factory create(Provider<FrameTransformerFactory> factoryProvider) {
    return new FrameTransformerInstaller_Factory(factoryProvider);
  }

  /**
   * Static entry point that skips the provider, so callers can pass a FrameTransformerFactory
   * directly; it does not check for null.
   */
  public static FrameTransformerInstaller newInstance(FrameTransformerFactory factory) {
    return new FrameTransformerInstaller(factory);
  }
}
