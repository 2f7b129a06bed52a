/*
 * Builds SourceViewModel instances from four dependencies: a SavedStateHandle, the source
 * registry, the account store and the music repository. The constructor and create only store
 * providers. get resolves them in that order and forwards them to newInstance, where the view
 * model constructor is called. Because the handle is fetched on each get, every view model
 * receives whatever handle the provider yields at that moment rather than one held by this
 * factory.
 */
package com.velriro.ui.source;

import androidx.lifecycle.SavedStateHandle;

import com.velriro.data.AccountStore;
import com.velriro.db.MusicRepository;
import com.velriro.source.SourceRegistry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SourceViewModel_Factory implements Factory<SourceViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<SourceRegistry> sourceRegistryProvider;

  private final Provider<AccountStore> accountStoreProvider;

  private final Provider<MusicRepository> repositoryProvider;

  public SourceViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SourceRegistry> sourceRegistryProvider,
      Provider<AccountStore> accountStoreProvider, Provider<MusicRepository> repositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.sourceRegistryProvider = sourceRegistryProvider;
    this.accountStoreProvider = accountStoreProvider;
    this.repositoryProvider = repositoryProvider;
  }

  /**
   * Each call returns a new SourceViewModel, and an exception from any provider stops
   * construction.
   */
  @Override
  public SourceViewModel get() {
    return newInstance(savedStateHandleProvider.get(), sourceRegistryProvider.get(), accountStoreProvider.get(), repositoryProvider.get());
  }

  public static SourceViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SourceRegistry> sourceRegistryProvider,
      Provider<AccountStore> accountStoreProvider, Provider<MusicRepository> repositoryProvider) {
    return new SourceViewModel_Factory(savedStateHandleProvider, sourceRegistryProvider, accountStoreProvider, repositoryProvider);
  }

  /**
   * Bypasses the providers for callers that already hold the dependencies.
   */
  public static SourceViewModel newInstance(SavedStateHandle savedStateHandle,
      SourceRegistry sourceRegistry, AccountStore accountStore, MusicRepository repository) {
    return new SourceViewModel(savedStateHandle, sourceRegistry, accountStore, repository);
  }
}
