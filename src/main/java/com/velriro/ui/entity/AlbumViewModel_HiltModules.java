/*
 * Registers AlbumViewModel with Hilt through two Dagger modules keyed by AlbumViewModel.class:
 * BindsModule places the instance in the qualified ViewModel map and KeyModule records the class
 * in the key set.
 */
package com.velriro.ui.entity;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;

public final class AlbumViewModel_HiltModules {
  private AlbumViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds AlbumViewModel to the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @ClassKey(AlbumViewModel.class)
    public abstract ViewModel binds(AlbumViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true; the entry exists so the class key appears in the key set.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @ClassKey(AlbumViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
