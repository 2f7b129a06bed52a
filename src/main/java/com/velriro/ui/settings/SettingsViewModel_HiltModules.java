/*
 * Registers SettingsViewModel with Hilt through two Dagger modules keyed by
 * SettingsViewModel.class. KeyModule records the class in the key set, and BindsModule exposes the
 * instance as a ViewModel in the view model map.
 */
package com.velriro.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;

public final class SettingsViewModel_HiltModules {
  private SettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the key matters here; the constant true carries no meaning.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @ClassKey(SettingsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @HiltViewModelMap
    @ClassKey(SettingsViewModel.class)
    public abstract ViewModel binds(SettingsViewModel vm);
  }
}
