/*
 * Declares the preferences DataStores as Context extensions, one per file name.
 */
package com.velriro.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * AccountStore reads and writes through this one.
 */
internal val Context.accountsDataStore: DataStore<Preferences> by preferencesDataStore(name = "accounts")

/** The settings' twin of [accountsDataStore], for the "settings" file. */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
