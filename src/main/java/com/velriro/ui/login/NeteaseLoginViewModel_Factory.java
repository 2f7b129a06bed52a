/*
 * Builds a NeteaseLoginViewModel from a NeteaseAuth and an AccountStore. get() resolves both
 * providers on each call, in constructor order, and passes them to newInstance, which calls the
 * constructor; create only wraps the providers without resolving them.
 */
package com.velriro.ui.login;

import com.velriro.data.AccountStore;
import com.velriro.source.netease.NeteaseAuth;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NeteaseLoginViewModel_Factory implements Factory<NeteaseLoginViewModel> {
  private final Provider<NeteaseAuth> authProvider;

  private final Provider<AccountStore> accountStoreProvider;

  public NeteaseLoginViewModel_Factory(Provider<NeteaseAuth> authProvider,
      Provider<AccountStore> accountStoreProvider) {
    this.authProvider = authProvider;
    this.accountStoreProvider = accountStoreProvider;
  }

  @Override
  public NeteaseLoginViewModel get() {
    // A new view model comes back on every call; whether the auth and store instances are shared
    // depends on their providers.
    return newInstance(authProvider.get(), accountStoreProvider.get());
  }

  public static NeteaseLoginViewModel_Factory create(Provider<NeteaseAuth> authProvider,
      Provider<AccountStore> accountStoreProvider) {
    return new NeteaseLoginViewModel_Factory(authProvider, accountStoreProvider);
  }

  /**
   * Direct construction for callers that already hold both dependencies.
   */
  public static NeteaseLoginViewModel newInstance(NeteaseAuth auth, AccountStore accountStore) {
    return new NeteaseLoginViewModel(auth, accountStore);
  }
}
