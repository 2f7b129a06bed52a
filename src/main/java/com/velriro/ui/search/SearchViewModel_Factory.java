/*
 * Builds SearchViewModel instances from three providers. The constructor and create only keep the
 * providers. get resolves the source registry, player manager and settings store in that order and
 * passes them to newInstance, which alone calls the view model constructor, so every get returns a
 * new view model.
 */
package com.velriro.ui.search;

import com.velriro.data.SettingsStore;
import com.velriro.playback.PlayerManager;
import com.velriro.source.SourceRegistry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  private final Provider<SourceRegistry> sourceRegistryProvider;

  private final Provider<PlayerManager> playerManagerProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  public SearchViewModel_Factory(Provider<SourceRegistry> sourceRegistryProvider,
      Provider<PlayerManager> playerManagerProvider,
      Provider<SettingsStore> settingsStoreProvider) {
    this.sourceRegistryProvider = sourceRegistryProvider;
    this.playerManagerProvider = playerManagerProvider;
    this.settingsStoreProvider = settingsStoreProvider;
  }

  /**
   * The providers are asked on every call, not cached here, so any sharing of the returned
   * services comes from how the providers are scoped.
   */
  @Override
  public SearchViewModel get() {
    return newInstance(sourceRegistryProvider.get(), playerManagerProvider.get(), settingsStoreProvider.get());
  }

  public static SearchViewModel_Factory create(Provider<SourceRegistry> sourceRegistryProvider,
      Provider<PlayerManager> playerManagerProvider,
      Provider<SettingsStore> settingsStoreProvider) {
    return new SearchViewModel_Factory(sourceRegistryProvider, playerManagerProvider, settingsStoreProvider);
  }

  /**
   * Can be called directly with resolved objects, bypassing the providers.
   */
  public static SearchViewModel newInstance(SourceRegistry sourceRegistry,
      PlayerManager playerManager, SettingsStore settingsStore) {
    return new SearchViewModel(sourceRegistry, playerManager, settingsStore);
  }
}
