/*
 * Serves SourceViewModel's key-set marker as a boxed Boolean from KeyModule. create always returns
 * one shared stateless instance, which the holder class builds lazily when create first runs.
 */
package com.velriro.ui.source;

import dagger.internal.Factory;

public final class SourceViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static SourceViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return SourceViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final SourceViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new SourceViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
