/*
 * Adds SourceViewModel to Hilt's view model multibindings. KeyModule enters its class in the key
 * set, and BindsModule maps that class key to the instance typed as ViewModel.
 */
package com.velriro.ui.source;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;

public final class SourceViewModel_HiltModules {
  private SourceViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @ClassKey(SourceViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  /**
   * Abstract with a private constructor, since the abstract binds method needs no module instance.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @ClassKey(SourceViewModel.class)
    public abstract ViewModel binds(SourceViewModel vm);
  }
}
