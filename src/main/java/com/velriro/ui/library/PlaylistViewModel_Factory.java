/*
 * Builds a PlaylistViewModel from six dependencies: a source registry, a player manager, a music
 * repository, a NeteaseDiscover, a NeteaseMusicSource and an account store. get() pulls one value
 * from each provider in that fixed order and hands them to newInstance, which calls the
 * constructor; create only wraps the providers. The factory keeps no state beyond the six
 * providers, so one factory can serve many get calls, and each call yields a new
 * PlaylistViewModel.
 */
package com.velriro.ui.library;

import com.velriro.data.AccountStore;
import com.velriro.db.MusicRepository;
import com.velriro.playback.PlayerManager;
import com.velriro.source.SourceRegistry;
import com.velriro.source.netease.NeteaseDiscover;
import com.velriro.source.netease.NeteaseMusicSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaylistViewModel_Factory implements Factory<PlaylistViewModel> {
  /**
   * The constructor stores providers rather than values, so no dependency is built until get runs.
   */
  private final Provider<SourceRegistry> sourceRegistryProvider;

  private final Provider<PlayerManager> playerManagerProvider;

  private final Provider<MusicRepository> repositoryProvider;

  private final Provider<NeteaseDiscover> discoverProvider;

  private final Provider<NeteaseMusicSource> neteaseProvider;

  private final Provider<AccountStore> accountStoreProvider;

  public PlaylistViewModel_Factory(Provider<SourceRegistry> sourceRegistryProvider,
      Provider<PlayerManager> playerManagerProvider, Provider<MusicRepository> repositoryProvider,
      Provider<NeteaseDiscover> discoverProvider, Provider<NeteaseMusicSource> neteaseProvider,
      Provider<AccountStore> accountStoreProvider) {
    this.sourceRegistryProvider = sourceRegistryProvider;
    this.playerManagerProvider = playerManagerProvider;
    this.repositoryProvider = repositoryProvider;
    this.discoverProvider = discoverProvider;
    this.neteaseProvider = neteaseProvider;
    this.accountStoreProvider = accountStoreProvider;
  }

  @Override
  public PlaylistViewModel get() {
    // The argument order must match newInstance's parameters. The six types are all distinct, so a
    // swap fails to compile, but adding or reordering a constructor parameter means editing
    // create, the constructor, get and newInstance together.
    return newInstance(sourceRegistryProvider.get(), playerManagerProvider.get(), repositoryProvider.get(), discoverProvider.get(), neteaseProvider.get(), accountStoreProvider.get());
  }

  public static PlaylistViewModel_Factory create(
      Provider<SourceRegistry> sourceRegistryProvider,
      Provider<PlayerManager> playerManagerProvider,
      Provider<MusicRepository> repositoryProvider, Provider<NeteaseDiscover> discoverProvider,
      Provider<NeteaseMusicSource> neteaseProvider,
      Provider<AccountStore> accountStoreProvider) {
    return new PlaylistViewModel_Factory(sourceRegistryProvider, playerManagerProvider, repositoryProvider, discoverProvider, neteaseProvider, accountStoreProvider);
  }

  /**
   * Static path for callers that already hold all six resolved dependencies, bypassing the
   * providers.
   */
  public static PlaylistViewModel newInstance(SourceRegistry sourceRegistry,
      PlayerManager playerManager, MusicRepository repository, NeteaseDiscover discover,
      NeteaseMusicSource netease, AccountStore accountStore) {
    return new PlaylistViewModel(sourceRegistry, playerManager, repository, discover, netease, accountStore);
  }
}
