/*
 * Registers NeteaseLoginViewModel with Hilt's view model lookup. BindsModule maps its class key to
 * the injected instance as a ViewModel, and KeyModule enters the same key in the key set.
 */
package com.velriro.ui.login;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;

public final class NeteaseLoginViewModel_HiltModules {
  private NeteaseLoginViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @ClassKey(NeteaseLoginViewModel.class)
    public abstract ViewModel binds(NeteaseLoginViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @ClassKey(NeteaseLoginViewModel.class)
    public static boolean provide() {
      // The value true only marks the class key as present in the set.
      return true;
    }
  }
}
