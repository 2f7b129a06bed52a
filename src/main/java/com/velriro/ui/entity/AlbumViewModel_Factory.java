/*
 * Builds AlbumViewModel instances for Dagger from providers of NeteaseEntity, AccountStore and
 * PlayerManager, held in fields until get() resolves them. newInstance() takes the dependencies
 * directly, and create() wraps providers in a new factory.
 */
package com.velriro.ui.entity;

import com.velriro.data.AccountStore;
import com.velriro.playback.PlayerManager;
import com.velriro.source.netease.NeteaseEntity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AlbumViewModel_Factory implements Factory<AlbumViewModel> {
  private final Provider<NeteaseEntity> entityProvider;

  private final Provider<AccountStore> accountStoreProvider;

  private final Provider<PlayerManager> playerManagerProvider;

  /**
   * Stores the three providers without invoking them.
   */
  public AlbumViewModel_Factory(Provider<NeteaseEntity> entityProvider,
      Provider<AccountStore> accountStoreProvider, Provider<PlayerManager> playerManagerProvider) {
    this.entityProvider = entityProvider;
    this.accountStoreProvider = accountStoreProvider;
    this.playerManagerProvider = playerManagerProvider;
  }

  /**
   * Resolves the providers in the order entity, account store, player manager on every call and
   * constructs a new AlbumViewModel, so no instance is cached here.
   */
  @Override
  public AlbumViewModel get() {
    return newInstance(entityProvider.get(), accountStoreProvider.get(), playerManagerProvider.get());
  }

  public static AlbumViewModel_Factory create(Provider<NeteaseEntity> entityProvider,
      Provider<AccountStore> accountStoreProvider, Provider<PlayerManager> playerManagerProvider) {
    return new AlbumViewModel_Factory(entityProvider, accountStoreProvider, playerManagerProvider);
  }

  public static AlbumViewModel newInstance(NeteaseEntity entity, AccountStore accountStore,
      PlayerManager playerManager) {
    return new AlbumViewModel(entity, accountStore, playerManager);
  }
}
