/*
 * Registers DiscoverViewModel with Hilt through two Dagger modules keyed by
 * DiscoverViewModel.class: BindsModule maps the class to the instance in the qualified ViewModel
 * map, and KeyModule marks the class in the key set.
 */
package com.velriro.ui.discover;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;

public final class DiscoverViewModel_HiltModules {
  private DiscoverViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds DiscoverViewModel to the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @ClassKey(DiscoverViewModel.class)
    public abstract ViewModel binds(DiscoverViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Returns a constant true; the entry exists so the class key appears in the key set.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @ClassKey(DiscoverViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
