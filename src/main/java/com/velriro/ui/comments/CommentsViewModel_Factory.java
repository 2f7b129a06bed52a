/*
 * Builds CommentsViewModel instances for Dagger from five providers: a SavedStateHandle,
 * NeteaseComment, NeteaseMusicSource, QqComment and AccountStore. create() wraps the providers in
 * a new factory. get() resolves them and constructs the view model. newInstance() constructs it
 * straight from dependencies the caller already holds. The factory keeps no other state.
 */
package com.velriro.ui.comments;

import androidx.lifecycle.SavedStateHandle;

import com.velriro.data.AccountStore;
import com.velriro.source.netease.NeteaseComment;
import com.velriro.source.netease.NeteaseMusicSource;
import com.velriro.source.qq.QqComment;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CommentsViewModel_Factory implements Factory<CommentsViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<NeteaseComment> neteaseCommentProvider;

  private final Provider<NeteaseMusicSource> neteaseSourceProvider;

  private final Provider<QqComment> qqCommentProvider;

  private final Provider<AccountStore> accountStoreProvider;

  /**
   * Only stores the providers; none is called here, so the dependencies are obtained later, in
   * get().
   */
  public CommentsViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<NeteaseComment> neteaseCommentProvider,
      Provider<NeteaseMusicSource> neteaseSourceProvider, Provider<QqComment> qqCommentProvider,
      Provider<AccountStore> accountStoreProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.neteaseCommentProvider = neteaseCommentProvider;
    this.neteaseSourceProvider = neteaseSourceProvider;
    this.qqCommentProvider = qqCommentProvider;
    this.accountStoreProvider = accountStoreProvider;
  }

  /**
   * Calls each provider's get() once per invocation, in the order SavedStateHandle,
   * NeteaseComment, NeteaseMusicSource, QqComment, AccountStore, and returns a fresh
   * CommentsViewModel each time.
   */
  @Override
  public CommentsViewModel get() {
    return newInstance(savedStateHandleProvider.get(), neteaseCommentProvider.get(), neteaseSourceProvider.get(), qqCommentProvider.get(), accountStoreProvider.get());
  }

  /**
   * Each call returns a separate factory around the given providers.
   */
  public static CommentsViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<NeteaseComment> neteaseCommentProvider,
      Provider<NeteaseMusicSource> neteaseSourceProvider, Provider<QqComment> qqCommentProvider,
      Provider<AccountStore> accountStoreProvider) {
    return new CommentsViewModel_Factory(savedStateHandleProvider, neteaseCommentProvider, neteaseSourceProvider, qqCommentProvider, accountStoreProvider);
  }

  public static CommentsViewModel newInstance(SavedStateHandle savedStateHandle,
      NeteaseComment neteaseComment, NeteaseMusicSource neteaseSource, QqComment qqComment,
      AccountStore accountStore) {
    return new CommentsViewModel(savedStateHandle, neteaseComment, neteaseSource, qqComment, accountStore);
  }
}
