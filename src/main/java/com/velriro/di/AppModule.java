package com.velriro.di;

import com.velriro.data.SettingsStore;
import com.velriro.source.netease.NeteaseApi;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;
import java.util.concurrent.TimeUnit;
import javax.inject.Named;
import javax.inject.Singleton;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Network bindings. Written in Java so that Dagger's processor (javac pass 2) makes its factories.
 */
@Module
@InstallIn(SingletonComponent.class)
public final class AppModule {
  private AppModule() {
  }

  /** A client with no cookie jar or header rewriting: each caller sends and reads cookies itself. */
  @Provides
  @Singleton
  @Named("plain")
  static OkHttpClient providePlainOkHttp() {
    return new OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build();
  }

  /**
   * The NetEase API server's interface. Its address is the settings' server URL, read on every
   * request, so a changed address is followed without rebuilding anything.
   */
  @Provides
  @Singleton
  static NeteaseApi provideNeteaseApi(@Named("plain") OkHttpClient plain, SettingsStore settings) {
    OkHttpClient client = plain.newBuilder()
        .addInterceptor(chain -> {
          HttpUrl base = HttpUrl.get(settings.getCurrentServerUrl() + "/");
          HttpUrl url = chain.request().url();
          HttpUrl target = url.newBuilder()
              .scheme(base.scheme())
              .host(base.host())
              .port(base.port())
              .encodedPath(base.encodedPath() + url.encodedPath().substring(1))
              .build();
          return chain.proceed(chain.request().newBuilder().url(target).build());
        })
        .build();
    return new Retrofit.Builder()
        .baseUrl(SettingsStore.DEFAULT_SERVER_URL + "/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(NeteaseApi.class);
  }
}
