/*
 * Keeps app settings in a Preferences DataStore and exposes each one as a Flow that turns stored
 * raw values into typed values with defaults. Writes go through suspend `edit` calls, and the
 * matching flows then emit again. Search history is kept as a single JSON string array, which Gson
 * parses on every read and every write. The server URL is also copied into a volatile field by a
 * coroutine started at construction, so code that cannot suspend can still read it.
 * `copyToInternalFile` only copies content; the path it returns is saved by `setPlayerBackground`
 * or `setBackgroundImage`.
 */
package com.velriro.data

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velriro.model.CornerStyle
import com.velriro.model.DarkMode
import com.velriro.model.LayoutDensity
import com.velriro.model.ThemeConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Singleton
class SettingsStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val gson = Gson()

    /** 搜索历史：新词在最前，去重（忽略大小写），最多保留 [SEARCH_HISTORY_MAX] 条；解析失败时为空，空白项被过滤 */
    val searchHistory: Flow<List<String>> = context.settingsDataStore.data.map { prefs ->
        val raw = prefs[Keys.SEARCH_HISTORY] ?: ""
        // A missing key or malformed JSON gives an empty list instead of failing the flow; for
        // example, stored ["a"," ","b"] emits ["a","b"].
        runCatching {
            // The anonymous TypeToken subclass keeps the generic List<String> type at runtime,
            // which Gson needs because of type erasure.
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(raw, type) ?: emptyList()
        }.getOrDefault(emptyList()).filter { it.isNotBlank() }
    }

    /**
     * These names are the keys already written to disk, so renaming one hides any value stored
     * under the old name.
     */
    private object Keys {
        val DARK_MODE = stringPreferencesKey("dark_mode")
        val FONT_SCALE = floatPreferencesKey("font_scale")
        val CORNER_STYLE = stringPreferencesKey("corner_style")
        val LAYOUT_DENSITY = stringPreferencesKey("layout_density")
        val SERVER_URL = stringPreferencesKey("server_url")
        val BACKGROUND_IMAGE = stringPreferencesKey("background_image")
        val LIQUID_GLASS = booleanPreferencesKey("liquid_glass")
        val BLUR_STRENGTH = floatPreferencesKey("blur_strength")
        val PLAYER_BACKGROUND = stringPreferencesKey("player_background")
        val LYRIC_TRANSLATION = booleanPreferencesKey("lyric_translation")
        val SEARCH_HISTORY = stringPreferencesKey("search_history")
    }

    /**
     * Stored enum names that no longer match fall back to defaults. Blur is clamped both here and
     * on write, so a stored 1.3 reads as 1.0.
     */
    val themeConfig: Flow<ThemeConfig> = context.settingsDataStore.data.map { prefs ->
        ThemeConfig(
            darkMode = prefs[Keys.DARK_MODE]?.let { runCatching { DarkMode.valueOf(it) }.getOrNull() } ?: DarkMode.SYSTEM,
            fontScale = prefs[Keys.FONT_SCALE] ?: 1f,
            cornerStyle = prefs[Keys.CORNER_STYLE]?.let { v -> CornerStyle.values().firstOrNull { it.name == v } } ?: CornerStyle.LARGE,
            layoutDensity = prefs[Keys.LAYOUT_DENSITY]?.let { v -> LayoutDensity.values().firstOrNull { it.name == v } } ?: LayoutDensity.NORMAL,
            liquidGlass = prefs[Keys.LIQUID_GLASS] ?: true,
            blurStrength = (prefs[Keys.BLUR_STRENGTH] ?: 0.45f).coerceIn(0f, 1f)
        )
    }

    /** 播放页自定义背景图内部文件路径（null 表示未设置） */
    val playerBackgroundPath: Flow<String?> = context.settingsDataStore.data.map {
        it[Keys.PLAYER_BACKGROUND]
    }
    val lyricTranslation: Flow<Boolean> = context.settingsDataStore.data.map {
        it[Keys.LYRIC_TRANSLATION] ?: true
    }

    /** 服务地址，未设置时为 [DEFAULT_SERVER_URL] */
    val serverUrl: Flow<String> = context.settingsDataStore.data.map {
        it[Keys.SERVER_URL] ?: DEFAULT_SERVER_URL
    }

    /**
     * 当前服务地址的同步缓存，由 [serverUrl] 的常驻收集维持。
     * 初始值为默认地址，首次 DataStore 值发出后即跟进真实配置。
     */
    @Volatile var currentServerUrl: String = DEFAULT_SERVER_URL
        /**
         * Only the collector started in init writes this field.
         */
        private set

    /**
     * This scope belongs to the singleton, and the collector launched in init runs on it for the
     * store's whole lifetime.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // This must come after the scope and serverUrl declarations, because initializers run in
        // textual order and an earlier launch would see them null.
        scope.launch { serverUrl.collect { currentServerUrl = it } }
    }
    val backgroundImagePath: Flow<String?> = context.settingsDataStore.data.map {
        it[Keys.BACKGROUND_IMAGE]
    }

    /** 将 [keyword] 推到历史最前（空白词忽略）：去重（忽略大小写）、裁剪到上限，并以 JSON 持久化 */
    suspend fun addSearchHistory(keyword: String) {
        val word = keyword.trim()
        if (word.isEmpty()) return
        // `edit` runs as one read-modify-write, so concurrent adds are applied one after another
        // instead of overwriting each other.
        context.settingsDataStore.edit { prefs ->
            val raw = prefs[Keys.SEARCH_HISTORY] ?: ""
            val list = runCatching { gson.fromJson<List<String>>(raw, object : TypeToken<List<String>>() {}.type) ?: emptyList() }
                .getOrDefault(emptyList())
            // With history ["Foo","bar"], adding "foo" gives ["foo","bar"]; once there are 12
            // entries, the oldest one is dropped.
            val next = (listOf(word) + list.filterNot { it.equals(word, ignoreCase = true) }).take(SEARCH_HISTORY_MAX)
            prefs[Keys.SEARCH_HISTORY] = gson.toJson(next)
        }
    }

    /** 清空全部搜索历史 */
    suspend fun clearSearchHistory() {
        // With the key removed, searchHistory emits an empty list.
        context.settingsDataStore.edit { it.remove(Keys.SEARCH_HISTORY) }
    }

    suspend fun setLyricTranslation(on: Boolean) {
        context.settingsDataStore.edit { it[Keys.LYRIC_TRANSLATION] = on }
    }

    suspend fun setThemeConfig(config: ThemeConfig) {
        context.settingsDataStore.edit { p ->
            p[Keys.DARK_MODE] = config.darkMode.name
            p[Keys.FONT_SCALE] = config.fontScale
            p[Keys.CORNER_STYLE] = config.cornerStyle.name
            p[Keys.LAYOUT_DENSITY] = config.layoutDensity.name
            p[Keys.LIQUID_GLASS] = config.liquidGlass
            // Clamped so the stored value matches what themeConfig would read back.
            p[Keys.BLUR_STRENGTH] = config.blurStrength.coerceIn(0f, 1f)
        }
    }

    suspend fun setPlayerBackground(path: String?) {
        // Passing null removes the key, so playerBackgroundPath emits null.
        context.settingsDataStore.edit { p -> if (path == null) p.remove(Keys.PLAYER_BACKGROUND) else p[Keys.PLAYER_BACKGROUND] = path }
    }

    /** 将 [uri] 的内容复制到 app 内部文件存储，成功返回绝对路径，失败返回 null */
    suspend fun copyToInternalFile(uri: Uri, fileName: String): String? = withContext(Dispatchers.IO) {
        // A file with the same name in filesDir is overwritten.
        val dest = File(context.filesDir, fileName)
        val ok = runCatching {
            // If openInputStream returns null, `use` never runs and the comparison gives false; an
            // exception also gives false through getOrDefault.
            context.contentResolver.openInputStream(uri)?.use { input ->
                dest.outputStream().use { output -> input.copyTo(output) }
            } != null
        }.getOrDefault(false)
        if (ok) dest.absolutePath else null
    }

    suspend fun setServerUrl(url: String) {
        // The URL is stored unchecked, and currentServerUrl follows once serverUrl emits the new
        // value.
        context.settingsDataStore.edit { it[Keys.SERVER_URL] = url }
    }

    suspend fun setBackgroundImage(path: String?) {
        // Passing null removes the key, so backgroundImagePath emits null.
        context.settingsDataStore.edit { p -> if (path == null) p.remove(Keys.BACKGROUND_IMAGE) else p[Keys.BACKGROUND_IMAGE] = path }
    }

    companion object {
        const val DEFAULT_SERVER_URL = "http://127.0.0.1:3000"
        /** 搜索历史最多保留条数 */
        const val SEARCH_HISTORY_MAX = 12
    }
}
