/*
 * Registers MainViewModel with Hilt's view-model lookup through two Dagger modules, both keyed by
 * MainViewModel.class: BindsModule puts the instance into the qualified ViewModel map and
 * KeyModule adds the class to the key set.
 */
package com.velriro.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;

public final class MainViewModel_HiltModules {
  private MainViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds MainViewModel to the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @ClassKey(MainViewModel.class)
    public abstract ViewModel binds(MainViewModel vm);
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
    @ClassKey(MainViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
