/*
 * Builds a QqLoginManager from an OkHttpClient. get() reads the client from its provider on each
 * call and passes it to newInstance, which runs the constructor.
 */
package com.velriro.ui.login;

import dagger.internal.Factory;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

public final class QqLoginManager_Factory implements Factory<QqLoginManager> {
  private final Provider<OkHttpClient> clientProvider;

  public QqLoginManager_Factory(Provider<OkHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public QqLoginManager get() {
    // Whether managers share one client depends entirely on how the provider is scoped.
    return newInstance(clientProvider.get());
  }

  public static QqLoginManager_Factory create(Provider<OkHttpClient> clientProvider) {
    return new QqLoginManager_Factory(clientProvider);
  }

  public static QqLoginManager newInstance(OkHttpClient client) {
    return new QqLoginManager(client);
  }
}
