/*
 * Builds a LoginViewModel from a QqLoginManager and an AccountStore. get() reads each provider
 * once per call and passes the values to newInstance, which runs the constructor; create only
 * wraps the two providers.
 */
package com.velriro.ui.login;

import com.velriro.data.AccountStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<QqLoginManager> qqLoginProvider;

  private final Provider<AccountStore> accountStoreProvider;

  public LoginViewModel_Factory(Provider<QqLoginManager> qqLoginProvider,
      Provider<AccountStore> accountStoreProvider) {
    this.qqLoginProvider = qqLoginProvider;
    this.accountStoreProvider = accountStoreProvider;
  }

  @Override
  public LoginViewModel get() {
    // Each call creates a new LoginViewModel, whether or not the providers return shared
    // instances.
    return newInstance(qqLoginProvider.get(), accountStoreProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<QqLoginManager> qqLoginProvider,
      Provider<AccountStore> accountStoreProvider) {
    return new LoginViewModel_Factory(qqLoginProvider, accountStoreProvider);
  }

  public static LoginViewModel newInstance(QqLoginManager qqLogin, AccountStore accountStore) {
    return new LoginViewModel(qqLogin, accountStore);
  }
}
