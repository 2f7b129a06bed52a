/*
 * Builds a PhoneLoginViewModel from a QqLoginManager and an AccountStore, using the same provider
 * types as the LoginViewModel factory. get() resolves both providers per call and hands them to
 * newInstance; create only wraps the providers.
 */
package com.velriro.ui.login;

import com.velriro.data.AccountStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PhoneLoginViewModel_Factory implements Factory<PhoneLoginViewModel> {
  private final Provider<QqLoginManager> qqLoginProvider;

  private final Provider<AccountStore> accountStoreProvider;

  public PhoneLoginViewModel_Factory(Provider<QqLoginManager> qqLoginProvider,
      Provider<AccountStore> accountStoreProvider) {
    this.qqLoginProvider = qqLoginProvider;
    this.accountStoreProvider = accountStoreProvider;
  }

  @Override
  public PhoneLoginViewModel get() {
    // Each call builds a new PhoneLoginViewModel; sharing of the manager and store is decided by
    // their providers, not here.
    return newInstance(qqLoginProvider.get(), accountStoreProvider.get());
  }

  public static PhoneLoginViewModel_Factory create(Provider<QqLoginManager> qqLoginProvider,
      Provider<AccountStore> accountStoreProvider) {
    return new PhoneLoginViewModel_Factory(qqLoginProvider, accountStoreProvider);
  }

  /**
   * Static construction for callers holding both resolved dependencies.
   */
  public static PhoneLoginViewModel newInstance(QqLoginManager qqLogin, AccountStore accountStore) {
    return new PhoneLoginViewModel(qqLogin, accountStore);
  }
}
