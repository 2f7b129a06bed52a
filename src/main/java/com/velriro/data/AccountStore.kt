/*
 * Persists one JSON-encoded Account per music source in the accounts DataStore and mirrors it into
 * in-memory flows. A collector started in init decodes every string entry on each DataStore
 * emission, republishes the map, and derives the NETEASE cookie into both a StateFlow and a
 * volatile field. save and remove only write to DataStore, and the flows change later when that
 * same collector sees the new data. awaitLoaded lets callers wait for the first disk read.
 */
package com.velriro.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey as stringKey
import com.google.gson.Gson
import com.velriro.model.Account
import com.velriro.model.MusicSourceType
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 多源账号持久化仓库。
 * 每个源一条用 Gson 序列化为 JSON 的 [Account]。
 */
@Singleton
class AccountStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val gson = Gson()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 已持久化的账号列表（真相数据源）。 */
    private val persistedAccounts: Flow<Map<MusicSourceType, Account>> =
        context.accountsDataStore.data.map { prefs ->
            buildMap {
                // Preference keys are ignored, and the map key comes from the decoded account's
                // source, so if two entries decode to the same source, the later one wins.
                prefs.asMap().entries.forEach { (_, value) ->
                    val json = value as? String ?: return@forEach
                    // Malformed JSON drops only that entry instead of failing the whole flow.
                    val account = runCatching { gson.fromJson(json, Account::class.java) }.getOrNull()
                    if (account != null) {
                        put(account.source, account)
                    }
                }
            }
        }

    private val _accounts = MutableStateFlow<Map<MusicSourceType, Account>>(emptyMap())

    /** 账号列表。 */
    val accounts: StateFlow<Map<MusicSourceType, Account>> = _accounts.asStateFlow()

    /** 网易云 Cookie 快照，可同步读取。随持久化数据更新。 */
    @Volatile var currentNeteaseCookie: String? = null
        private set

    private val _neteaseCookie = MutableStateFlow<String?>(null)

    /** 网易云当前 Cookie（Flow 版）。 */
    val neteaseCookie: StateFlow<String?> = _neteaseCookie.asStateFlow()

    /** 是否已完成磁盘状态的首次加载。用于把"尚未读盘"和"确定未登录"区分开。 */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    init {
        scope.launch {
            persistedAccounts.collect { map ->
                _accounts.value = map
                // This is null when there is no NETEASE account or when that account has no
                // cookie.
                _neteaseCookie.value = map[MusicSourceType.NETEASE]?.cookie
                // This mirror lets non-suspending code read the cookie without collecting a flow.
                currentNeteaseCookie = _neteaseCookie.value
                // This is set once and never reset, so later emissions leave it true.
                if (!_loaded.value) _loaded.value = true
            }
        }
    }

    /** 等待首次磁盘加载完成；超时后仍然返回（不会无限等待）。 */
    suspend fun awaitLoaded(timeoutMs: Long = 3_000) {
        if (_loaded.value) return
        // 假设 DataStore 总是会发出至少一次；超时则容错。
        runCatching {
            // On timeout this returns without error, so callers should still check loaded.
            withTimeoutOrNull(timeoutMs) {
                _loaded.first { it }
            }
        }
    }

    /** 保存或更新单个账号。 */
    suspend fun save(account: Account) {
        // The key is the source id, so saving twice for one source overwrites the first entry.
        context.accountsDataStore.edit { prefs ->
            prefs[stringKey(account.source.id)] = gson.toJson(account)
        }
    }

    /** 移除某源账号（登出）。 */
    suspend fun remove(source: MusicSourceType) {
        context.accountsDataStore.edit { prefs ->
            prefs.remove(stringKey(source.id))
        }
    }
}
