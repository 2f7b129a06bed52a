/*
 * Exposes the PhoneLoginViewModel key-set entry as a Boolean Factory. get() and provide() forward
 * to KeyModule.provide(), and create() hands out one shared instance.
 */
package com.velriro.ui.login;

import dagger.internal.Factory;

public final class PhoneLoginViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PhoneLoginViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PhoneLoginViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization of this holder, on first access from create, builds INSTANCE lazily and
   * thread-safely.
   */
  private static final class InstanceHolder {
    private static final PhoneLoginViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PhoneLoginViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
