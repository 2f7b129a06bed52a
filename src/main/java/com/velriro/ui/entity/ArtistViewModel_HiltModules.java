/*
 * Registers ArtistViewModel with Hilt through two Dagger modules keyed by ArtistViewModel.class:
 * BindsModule binds the instance into the qualified ViewModel map and KeyModule adds the class to
 * the key set.
 */
package com.velriro.ui.entity;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;

public final class ArtistViewModel_HiltModules {
  /**
   * Private constructors here and in the nested modules block instantiation; Dagger uses only the
   * annotated members.
   */
  private ArtistViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds ArtistViewModel to the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @ClassKey(ArtistViewModel.class)
    public abstract ViewModel binds(ArtistViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @ClassKey(ArtistViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
