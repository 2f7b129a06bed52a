/*
 * Builds MainViewModel instances for Dagger from four providers held in fields, one each for a
 * SettingsStore, SourceRegistry, AccountStore and PlayerManager. Callers can wrap providers with
 * create() and then call get(). They can also pass ready dependencies straight to newInstance().
 * Both routes end in the same constructor call.
 */
package com.velriro.ui;

import com.velriro.data.AccountStore;
import com.velriro.data.SettingsStore;
import com.velriro.playback.PlayerManager;
import com.velriro.source.SourceRegistry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<SourceRegistry> sourceRegistryProvider;

  private final Provider<AccountStore> accountStoreProvider;

  private final Provider<PlayerManager> playerManagerProvider;

  /**
   * Stores the providers without calling them, so no dependency is built until get() runs.
   */
  public MainViewModel_Factory(Provider<SettingsStore> settingsStoreProvider,
      Provider<SourceRegistry> sourceRegistryProvider,
      Provider<AccountStore> accountStoreProvider, Provider<PlayerManager> playerManagerProvider) {
    this.settingsStoreProvider = settingsStoreProvider;
    this.sourceRegistryProvider = sourceRegistryProvider;
    this.accountStoreProvider = accountStoreProvider;
    this.playerManagerProvider = playerManagerProvider;
  }

  /**
   * Each call resolves all four providers again, left to right in constructor order, and returns a
   * new MainViewModel; nothing is cached.
   */
  @Override
  public MainViewModel get() {
    return newInstance(settingsStoreProvider.get(), sourceRegistryProvider.get(), accountStoreProvider.get(), playerManagerProvider.get());
  }

  public static MainViewModel_Factory create(Provider<SettingsStore> settingsStoreProvider,
      Provider<SourceRegistry> sourceRegistryProvider,
      Provider<AccountStore> accountStoreProvider, Provider<PlayerManager> playerManagerProvider) {
    return new MainViewModel_Factory(settingsStoreProvider, sourceRegistryProvider, accountStoreProvider, playerManagerProvider);
  }

  public static MainViewModel newInstance(SettingsStore settings, SourceRegistry sourceRegistry,
      AccountStore accountStore, PlayerManager playerManager) {
    return new MainViewModel(settings, sourceRegistry, accountStore, playerManager);
  }
}
