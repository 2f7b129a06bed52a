/*
 * Builds DiscoverViewModel instances for Dagger from providers of NeteaseDiscover,
 * NeteaseMusicSource, AccountStore and PlayerManager. get() resolves all four and calls
 * newInstance(), which callers can also use directly with ready dependencies. create() is a static
 * alternative to the constructor.
 */
package com.velriro.ui.discover;

import com.velriro.data.AccountStore;
import com.velriro.playback.PlayerManager;
import com.velriro.source.netease.NeteaseDiscover;
import com.velriro.source.netease.NeteaseMusicSource;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DiscoverViewModel_Factory implements Factory<DiscoverViewModel> {
  private final Provider<NeteaseDiscover> discoverProvider;

  private final Provider<NeteaseMusicSource> neteaseProvider;

  private final Provider<AccountStore> accountStoreProvider;

  private final Provider<PlayerManager> playerManagerProvider;

  /**
   * Keeps the providers unresolved; no dependency is obtained until get() is called.
   */
  public DiscoverViewModel_Factory(Provider<NeteaseDiscover> discoverProvider,
      Provider<NeteaseMusicSource> neteaseProvider, Provider<AccountStore> accountStoreProvider,
      Provider<PlayerManager> playerManagerProvider) {
    this.discoverProvider = discoverProvider;
    this.neteaseProvider = neteaseProvider;
    this.accountStoreProvider = accountStoreProvider;
    this.playerManagerProvider = playerManagerProvider;
  }

  /**
   * Every call asks each provider again, in constructor-argument order, and returns a new
   * DiscoverViewModel, so repeated calls yield distinct view models.
   */
  @Override
  public DiscoverViewModel get() {
    return newInstance(discoverProvider.get(), neteaseProvider.get(), accountStoreProvider.get(), playerManagerProvider.get());
  }

  public static DiscoverViewModel_Factory create(Provider<NeteaseDiscover> discoverProvider,
      Provider<NeteaseMusicSource> neteaseProvider, Provider<AccountStore> accountStoreProvider,
      Provider<PlayerManager> playerManagerProvider) {
    return new DiscoverViewModel_Factory(discoverProvider, neteaseProvider, accountStoreProvider, playerManagerProvider);
  }

  public static DiscoverViewModel newInstance(NeteaseDiscover discover,
      NeteaseMusicSource netease, AccountStore accountStore, PlayerManager playerManager) {
    return new DiscoverViewModel(discover, netease, accountStore, playerManager);
  }
}
