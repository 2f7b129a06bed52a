/*
 * Builds ArtistViewModel instances for Dagger from an entity provider and an AccountStore
 * provider. get() resolves both and delegates to newInstance(), which callers can also use
 * directly with ready dependencies.
 */
package com.velriro.ui.entity;

import com.velriro.data.AccountStore;
import com.velriro.source.netease.NeteaseEntity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ArtistViewModel_Factory implements Factory<ArtistViewModel> {
  private final Provider<NeteaseEntity> entityProvider;

  private final Provider<AccountStore> accountStoreProvider;

  public ArtistViewModel_Factory(Provider<NeteaseEntity> entityProvider,
      Provider<AccountStore> accountStoreProvider) {
    this.entityProvider = entityProvider;
    this.accountStoreProvider = accountStoreProvider;
  }

  /**
   * Each call resolves the entity provider first, then the account store, and returns a new
   * ArtistViewModel.
   */
  @Override
  public ArtistViewModel get() {
    return newInstance(entityProvider.get(), accountStoreProvider.get());
  }

  /**
   * Returns a separate factory per call.
   */
  public static ArtistViewModel_Factory create(Provider<NeteaseEntity> entityProvider,
      Provider<AccountStore> accountStoreProvider) {
    return new ArtistViewModel_Factory(entityProvider, accountStoreProvider);
  }

  public static ArtistViewModel newInstance(NeteaseEntity entity, AccountStore accountStore) {
    return new ArtistViewModel(entity, accountStore);
  }
}
