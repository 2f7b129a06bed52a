/*
 * Builds SettingsViewModel instances from four providers: a Context, the settings store, the
 * account store and a QqLoginManager. The fields are fixed at construction. Each get call resolves
 * all four in that order and passes them to newInstance, the only caller of the view model
 * constructor, producing a new view model per call.
 */
package com.velriro.ui.settings;

import android.content.Context;

import com.velriro.data.AccountStore;
import com.velriro.data.SettingsStore;
import com.velriro.ui.login.QqLoginManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsStore> settingsStoreProvider;

  private final Provider<AccountStore> accountStoreProvider;

  private final Provider<QqLoginManager> qqLoginProvider;

  public SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<SettingsStore> settingsStoreProvider, Provider<AccountStore> accountStoreProvider,
      Provider<QqLoginManager> qqLoginProvider) {
    this.contextProvider = contextProvider;
    this.settingsStoreProvider = settingsStoreProvider;
    this.accountStoreProvider = accountStoreProvider;
    this.qqLoginProvider = qqLoginProvider;
  }

  /**
   * A failure in any provider's get propagates out before the view model is constructed.
   */
  @Override
  public SettingsViewModel get() {
    return newInstance(contextProvider.get(), settingsStoreProvider.get(), accountStoreProvider.get(), qqLoginProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SettingsStore> settingsStoreProvider, Provider<AccountStore> accountStoreProvider,
      Provider<QqLoginManager> qqLoginProvider) {
    return new SettingsViewModel_Factory(contextProvider, settingsStoreProvider, accountStoreProvider, qqLoginProvider);
  }

  /**
   * Parameter order mirrors the SettingsViewModel constructor; call it directly when the four
   * dependencies are already at hand.
   */
  public static SettingsViewModel newInstance(Context context, SettingsStore settingsStore,
      AccountStore accountStore, QqLoginManager qqLogin) {
    return new SettingsViewModel(context, settingsStore, accountStore, qqLogin);
  }
}
