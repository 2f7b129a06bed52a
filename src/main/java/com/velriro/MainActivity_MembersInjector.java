/*
 * Injects MainActivity's two fields, a NeteaseAuth and an AccountStore. injectMembers takes one
 * value from each stored provider and assigns it through the static setters, which write the
 * fields directly and can also be used on their own.
 */
package com.velriro;

import com.velriro.data.AccountStore;
import com.velriro.source.netease.NeteaseAuth;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<NeteaseAuth> neteaseAuthProvider;

  private final Provider<AccountStore> accountStoreProvider;

  public MainActivity_MembersInjector(Provider<NeteaseAuth> neteaseAuthProvider,
      Provider<AccountStore> accountStoreProvider) {
    this.neteaseAuthProvider = neteaseAuthProvider;
    this.accountStoreProvider = accountStoreProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<NeteaseAuth> neteaseAuthProvider,
      Provider<AccountStore> accountStoreProvider) {
    return new MainActivity_MembersInjector(neteaseAuthProvider, accountStoreProvider);
  }

  /**
   * Auth is set before the account store, and both gets run on every call; an exception from the
   * auth provider leaves accountStore unset.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    injectNeteaseAuth(instance, neteaseAuthProvider.get());
    injectAccountStore(instance, accountStoreProvider.get());
  }

  public static void injectNeteaseAuth(MainActivity instance, NeteaseAuth neteaseAuth) {
    instance.neteaseAuth = neteaseAuth;
  }

  public static void injectAccountStore(MainActivity instance, AccountStore accountStore) {
    instance.accountStore = accountStore;
  }
}
