/*
 * Registers CommentsViewModel with Hilt through two Dagger modules keyed by
 * CommentsViewModel.class: BindsModule binds the instance into the qualified ViewModel map, and
 * KeyModule records the class in the key set.
 */
package com.velriro.ui.comments;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.ClassKey;

public final class CommentsViewModel_HiltModules {
  /**
   * Private constructors here and in both nested modules block instantiation; Dagger reads only
   * the annotated members.
   */
  private CommentsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds CommentsViewModel to the ViewModel map under its class key.
     */
    @Binds
    @IntoMap
    @HiltViewModelMap
    @ClassKey(CommentsViewModel.class)
    public abstract ViewModel binds(CommentsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    @ClassKey(CommentsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
