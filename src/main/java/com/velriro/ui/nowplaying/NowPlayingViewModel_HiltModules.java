/*
 * Registers NowPlayingViewModel with Hilt's view model map through two Dagger modules, both keyed
 * by NowPlayingViewModel.class. One module marks the class as a key, and the other binds the
 * instance as a ViewModel.
 */
package com.velriro.ui.nowplaying;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;

public final class NowPlayingViewModel_HiltModules {
  private NowPlayingViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The returned true is only a presence marker; the class key entered into the key set is what
     * records the view model.
     */
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @ClassKey(NowPlayingViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Lets Hilt look up the concrete view model as a plain ViewModel under its class key.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @ClassKey(NowPlayingViewModel.class)
    public abstract ViewModel binds(NowPlayingViewModel vm);
  }
}
