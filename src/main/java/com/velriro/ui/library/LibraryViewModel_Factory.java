/*
 * Builds a LibraryViewModel from three dependencies: an account store, a music repository and a
 * player manager. get() reads one value from each provider and passes them to newInstance, which
 * runs the constructor. create only wraps the providers, so building the factory resolves nothing.
 */
package com.velriro.ui.library;

import com.velriro.data.AccountStore;
import com.velriro.db.MusicRepository;
import com.velriro.playback.PlayerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LibraryViewModel_Factory implements Factory<LibraryViewModel> {
  private final Provider<AccountStore> accountStoreProvider;

  private final Provider<MusicRepository> repositoryProvider;

  private final Provider<PlayerManager> playerManagerProvider;

  public LibraryViewModel_Factory(Provider<AccountStore> accountStoreProvider,
      Provider<MusicRepository> repositoryProvider, Provider<PlayerManager> playerManagerProvider) {
    this.accountStoreProvider = accountStoreProvider;
    this.repositoryProvider = repositoryProvider;
    this.playerManagerProvider = playerManagerProvider;
  }

  @Override
  public LibraryViewModel get() {
    // Providers are read in constructor order on every call, so each get yields a new
    // LibraryViewModel; whether the three dependencies are shared depends on how their providers
    // are scoped.
    return newInstance(accountStoreProvider.get(), repositoryProvider.get(), playerManagerProvider.get());
  }

  public static LibraryViewModel_Factory create(Provider<AccountStore> accountStoreProvider,
      Provider<MusicRepository> repositoryProvider, Provider<PlayerManager> playerManagerProvider) {
    return new LibraryViewModel_Factory(accountStoreProvider, repositoryProvider, playerManagerProvider);
  }

  /**
   * Lets callers that already hold the resolved dependencies build the view model directly,
   * skipping the providers.
   */
  public static LibraryViewModel newInstance(AccountStore accountStore, MusicRepository repository,
      PlayerManager playerManager) {
    return new LibraryViewModel(accountStore, repository, playerManager);
  }
}
