/*
 * Runs a fixed series of checks against the logged-in account and shows each outcome as one line
 * of text. onCreate binds a Compose list to the observable lines and then launches diagnose, which
 * waits for the account store to load, appends one summary line for each of three song lists
 * through report, and ends with the lines of a direct probe. Each check catches its own failure
 * and turns it into a line, so a failing check does not stop the later ones.
 */
package com.velriro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.velriro.data.AccountStore
import com.velriro.model.Song
import com.velriro.model.ThemeConfig
import com.velriro.source.SourceRegistry
import com.velriro.source.autoswitch.AutoSwitchSource
import com.velriro.source.netease.NeteaseComment
import com.velriro.source.netease.NeteaseDiscover
import com.velriro.source.netease.NeteaseEntity
import com.velriro.source.netease.NeteaseMusicSource
import com.velriro.source.qq.QqComment
import com.velriro.ui.theme.VelriRoTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * 诊断页：用已登录的网易云账号加载每日推荐、我喜欢的音乐与私人 FM，再直接探测网易云接口，逐行列出结果。
 * Reached by its own intent; nothing in the app opens it.
 */
@AndroidEntryPoint(ComponentActivity::class)
class DiagActivity : Hilt_DiagActivity() {

    @Inject lateinit var registry: SourceRegistry
    @Inject lateinit var autoSwitch: AutoSwitchSource
    @Inject lateinit var accounts: AccountStore
    @Inject lateinit var qqComment: QqComment
    @Inject lateinit var neteaseComment: NeteaseComment
    @Inject lateinit var neteaseSource: NeteaseMusicSource
    @Inject lateinit var neteaseDiscover: NeteaseDiscover
    @Inject lateinit var neteaseEntity: NeteaseEntity
    @Inject @field:Named("plain") lateinit var http: OkHttpClient

    /** One line per result, in the order the checks ran. */
    private val lines = mutableStateListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            VelriRoTheme(themeConfig = ThemeConfig()) {
                Surface(Modifier.fillMaxSize()) {
                    LazyColumn(Modifier.padding(16.dp)) {
                        item { Text("网易云诊断", style = MaterialTheme.typography.titleLarge) }
                        items(lines) { Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp)) }
                    }
                }
            }
        }
        // Started in lifecycleScope, so the checks stop when the activity is destroyed; each line
        // added shows up in the list because lines is snapshot state.
        lifecycleScope.launch { diagnose() }
    }

    private suspend fun diagnose() {
        accounts.awaitLoaded()
        val cookie = accounts.currentNeteaseCookie
        // A null or blank cookie ends the run with one line, and no check runs.
        if (cookie.isNullOrBlank()) {
            lines += "未登录网易云账号：请先登录后再诊断"
            return
        }
        report("每日推荐") { loadDailyRecommend() }
        report("我喜欢的音乐") { loadLikedSongs() }
        report("私人 FM") { loadPersonalFm() }
        // The probe's text is split into lines and blank ones are dropped, so "a\n\nb" adds two
        // lines; if the probe throws, one failure line carrying its message is added instead.
        lines += runCatching { neteaseDirectProbe(cookie) }
            .fold({ it.lines().filter(String::isNotBlank) }, { listOf("[接口探测] 失败：${it.message}") })
    }

    /** One line for a song list: its size and first titles, or why it failed. */
    private suspend fun report(title: String, load: suspend () -> List<Song>) {
        // A load returning 8 songs gives "<title>：8 首" followed by the first 5 as "title - artist"
        // joined by 、; an exception gives a failure line with its message instead.
        lines += runCatching { load() }.fold(
            { songs -> "$title：${songs.size} 首  " + songs.take(5).joinToString("、") { "${it.title} - ${it.artist}" } },
            { "$title：失败（${it.message}）" },
        )
    }
}
