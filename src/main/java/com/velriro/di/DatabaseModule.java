package com.velriro.di;

import android.content.Context;
import androidx.room.Room;
import com.velriro.db.FavoriteDao;
import com.velriro.db.HistoryDao;
import com.velriro.db.MusicDatabase;
import com.velriro.db.PlaylistDao;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.qualifiers.ApplicationContext;
import dagger.hilt.components.SingletonComponent;
import javax.inject.Singleton;

/**
 * The Room database and its DAOs. Written in Java so that Dagger's processor (javac pass 2) makes its
 * factories; kotlinc runs no annotation processor here.
 */
@Module
@InstallIn(SingletonComponent.class)
public final class DatabaseModule {
  private DatabaseModule() {
  }

  @Provides
  @Singleton
  static MusicDatabase provideDatabase(@ApplicationContext Context context) {
    return Room.databaseBuilder(context, MusicDatabase.class, "velriro.db").build();
  }

  @Provides
  static PlaylistDao providePlaylistDao(MusicDatabase db) {
    return db.playlistDao();
  }

  @Provides
  static FavoriteDao provideFavoriteDao(MusicDatabase db) {
    return db.favoriteDao();
  }

  @Provides
  static HistoryDao provideHistoryDao(MusicDatabase db) {
    return db.historyDao();
  }
}
