/*
 * Builds NowPlayingViewModel instances for dependency injection by keeping one Provider for each
 * constructor dependency. The constructor and create only store the six providers, and nothing is
 * resolved until get. get asks each provider in turn and passes the results to newInstance, the
 * single place the view model constructor is called. Whether two view models share a dependency
 * depends on how each provider is scoped, not on this class.
 */
package com.velriro.ui.nowplaying;

import android.content.Context;

import com.velriro.data.SettingsStore;
import com.velriro.db.MusicRepository;
import com.velriro.lyrics.LyricCache;
import com.velriro.playback.PlayerManager;
import com.velriro.source.SourceRegistry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NowPlayingViewModel_Factory implements Factory<NowPlayingViewModel> {
  /**
   * Every provider is final and set once in the constructor, so a factory's dependency sources
   * never change after it is created.
   */
  private final Provider<Context> contextProvider;

  private final Provider<PlayerManager> playerManagerProvider;

  private final Provider<SourceRegistry> sourceRegistryProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<LyricCache> lyricCacheProvider;

  private final Provider<MusicRepository> repositoryProvider;

  public NowPlayingViewModel_Factory(Provider<Context> contextProvider,
      Provider<PlayerManager> playerManagerProvider,
      Provider<SourceRegistry> sourceRegistryProvider,
      Provider<SettingsStore> settingsStoreProvider, Provider<LyricCache> lyricCacheProvider,
      Provider<MusicRepository> repositoryProvider) {
    this.contextProvider = contextProvider;
    this.playerManagerProvider = playerManagerProvider;
    this.sourceRegistryProvider = sourceRegistryProvider;
    this.settingsStoreProvider = settingsStoreProvider;
    this.lyricCacheProvider = lyricCacheProvider;
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Each call resolves all six providers afresh, in the order context, player manager, source
   * registry, settings store, lyric cache, repository, and returns a new view model.
   */
  @Override
  public NowPlayingViewModel get() {
    return newInstance(contextProvider.get(), playerManagerProvider.get(), sourceRegistryProvider.get(), settingsStoreProvider.get(), lyricCacheProvider.get(), repositoryProvider.get());
  }

  /**
   * Static counterpart of the constructor with no checks or caching, so every call yields a
   * separate factory.
   */
  public static NowPlayingViewModel_Factory create(Provider<Context> contextProvider,
      Provider<PlayerManager> playerManagerProvider,
      Provider<SourceRegistry> sourceRegistryProvider,
      Provider<SettingsStore> settingsStoreProvider, Provider<LyricCache> lyricCacheProvider,
      Provider<MusicRepository> repositoryProvider) {
    return new NowPlayingViewModel_Factory(contextProvider, playerManagerProvider, sourceRegistryProvider, settingsStoreProvider, lyricCacheProvider, repositoryProvider);
  }

  /**
   * Takes dependencies that are already resolved, so a caller holding them can skip the providers.
   * Argument order follows the view model constructor.
   */
  public static NowPlayingViewModel newInstance(Context context, PlayerManager playerManager,
      SourceRegistry sourceRegistry, SettingsStore settingsStore, LyricCache lyricCache,
      MusicRepository repository) {
    return new NowPlayingViewModel(context, playerManager, sourceRegistry, settingsStore, lyricCache, repository);
  }
}
