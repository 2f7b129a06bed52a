/*
 * Wraps the NeteaseLoginViewModel key-set entry in a Boolean Factory. get() and provide() both
 * forward to KeyModule.provide(), and create() returns a single shared instance.
 */
package com.velriro.ui.login;

import dagger.internal.Factory;

public final class NeteaseLoginViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NeteaseLoginViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NeteaseLoginViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * This holder is loaded only when create first reads INSTANCE, so the singleton is created
   * lazily and thread-safely by class initialization.
   */
  private static final class InstanceHolder {
    private static final NeteaseLoginViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NeteaseLoginViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
