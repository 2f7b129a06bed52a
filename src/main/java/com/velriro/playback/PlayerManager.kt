/*
 * Wraps a Media3 MediaController bound to PlaybackService and republishes its state as StateFlows:
 * playing flag, polled position and duration, queue, play mode, speed and sleep timer. Playback
 * starts in playQueue, which resolves only the starting song before queueing; ensureWindow and
 * onMediaItemTransition resolve the other songs later, and onPlayerError switches source or skips.
 * resolvePlayable is the single path from a Song to a URL, falling back to AutoSwitchSource when
 * the original source gives no usable link. init must run first, since every command is a no-op or
 * abort while controller is null.
 */
package com.velriro.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.velriro.model.PlayMode
import com.velriro.model.Song
import com.velriro.source.SourceRegistry
import com.velriro.source.autoswitch.AutoSwitchSource
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 播放器管理器（单例，Hilt 注入）
 *
 * 通过 MediaController 连接 PlaybackService，把 Song 列表转成 MediaItem 队列。
 * 播放前把每首歌取到的直链转成 MediaItem 的 uri。
 */
@Singleton
class PlayerManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val sourceRegistry: SourceRegistry,
    private val autoSwitch: AutoSwitchSource,
) {
    /**
     * Stays null until the async connection in init completes, or for good if it fails, so every
     * public command checks it.
     */
    private var controller: MediaController? = null
    /**
     * SupervisorJob keeps one failed child, such as a preload pass, from cancelling the poller or
     * the sleep timer. Main.immediate runs every coroutine here on the main thread, where
     * MediaController calls are made.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /** 当前队列歌曲（与 MediaItem 一一对应），供 onMediaItemTransition 查找当前歌曲 */
    private var queueSongs: List<Song> = emptyList()

    private val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong: StateFlow<Song?> = _currentSong.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    private val _bufferedPositionMs = MutableStateFlow(0L)
    val bufferedPositionMs: StateFlow<Long> = _bufferedPositionMs.asStateFlow()

    private val _queue = MutableStateFlow<List<Song>>(emptyList())
    val queue: StateFlow<List<Song>> = _queue.asStateFlow()

    private val _shuffle = MutableStateFlow(false)
    val shuffle: StateFlow<Boolean> = _shuffle.asStateFlow()

    private val _repeat = MutableStateFlow(false)
    val repeat: StateFlow<Boolean> = _repeat.asStateFlow()

    private val _playMode = MutableStateFlow(PlayMode.SEQUENCE)
    val playMode: StateFlow<PlayMode> = _playMode.asStateFlow()

    private val _speed = MutableStateFlow(1f)
    val speed: StateFlow<Float> = _speed.asStateFlow()

    /**
     * Wall-clock end time of the sleep timer, or 0 when none is set.
     */
    private val _sleepTimerEndMs = MutableStateFlow(0L)
    val sleepTimerEndMs: StateFlow<Long> = _sleepTimerEndMs.asStateFlow()

    /**
     * Holds the one running timer, so a new setSleepTimer call can cancel the old one before
     * starting.
     */
    private var sleepJob: Job? = null

    private var initialized = false

    /**
     * Calling this again does nothing. The controller is built asynchronously, and its initial
     * state is copied into the flows only in the connection callback.
     */
    fun init() {
        if (initialized) return
        initialized = true
        // The poller starts before the controller connects and skips its work on each tick until
        // controller is set.
        startPositionPoller()
        try {
            val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
            val future = MediaController.Builder(context, token).buildAsync()
            future.addListener(
                {
                    // A failed or cancelled future becomes null here instead of throwing out of
                    // the listener.
                    controller = runCatching { future.get() }.getOrNull()
                    val c = controller
                    if (c == null) {
                        Log.e("PlayerManager", "MediaController 连接失败")
                        return@addListener
                    }
                    c.addListener(controllerListener)
                    _isPlaying.value = c.isPlaying
                    _shuffle.value = c.shuffleModeEnabled
                    // Repeat counts as on only for REPEAT_MODE_ALL, so REPEAT_MODE_ONE reports
                    // false here.
                    _repeat.value = c.repeatMode == Player.REPEAT_MODE_ALL
                    // 恢复/应用播放模式
                    _playMode.value = modeOf(c)
                    // Writing the derived mode back normalizes the player. For example,
                    // REPEAT_MODE_OFF without shuffle reads as SEQUENCE and is then set to
                    // REPEAT_MODE_ALL.
                    applyMode(c, _playMode.value)
                    // 同步速度
                    _speed.value = c.playbackParameters.speed
                },
                ContextCompat.getMainExecutor(context),
            )
        } catch (e: Exception) {
            Log.e("PlayerManager", "init 异常", e)
        }
    }

    /** 轮询播放位置，约 500ms */
    private fun startPositionPoller() {
        scope.launch {
            while (isActive) {
                controller?.let {
                    _positionMs.value = it.currentPosition
                    // Before the player knows the length, it reports C.TIME_UNSET. Both values
                    // fall back to 0 so the UI never sees that sentinel.
                    _durationMs.value = it.duration.takeIf { d -> d != C.TIME_UNSET } ?: 0L
                    _bufferedPositionMs.value = it.bufferedPosition.takeIf { b -> b != C.TIME_UNSET } ?: 0L
                }
                delay(500)
            }
        }
    }

    /** 设置播放倍速（0.5~2.0） */
    fun setSpeed(value: Float) {
        // Out-of-range values are clamped rather than rejected. 3.0 becomes 2.0 and 0.25 becomes
        // 0.5. The flow is set even with no controller.
        val sp = value.coerceIn(0.5f, 2.0f)
        controller?.setPlaybackSpeed(sp)
        _speed.value = sp
    }

    /** 设置睡眠定时器（分钟），0 表示关闭 */
    fun setSleepTimer(minutes: Int) {
        // Any earlier timer is cancelled first, so each call replaces the previous timer rather
        // than adding a second one.
        sleepJob?.cancel()
        sleepJob = null
        if (minutes <= 0) {
            _sleepTimerEndMs.value = 0L
            return
        }
        // The multiplication is done in Long. For 30 minutes: 30 × 60,000 = 1,800,000 ms added to
        // the current time.
        _sleepTimerEndMs.value = System.currentTimeMillis() + minutes * 60_000L
        sleepJob = scope.launch {
            delay(minutes * 60_000L)
            controller?.pause()
            _sleepTimerEndMs.value = 0L
            Toast.makeText(context, "睡眠定时已到，已暂停播放", Toast.LENGTH_SHORT).show()
            sleepJob = null
        }
    }

    fun cancelSleepTimer() = setSleepTimer(0)

    // ---- 自动跨源换源 ----
    /** 播放前的待验证歌曲（与 MediaItem 一一对应），供预解析 */
    private var pendingSongs: List<Song> = emptyList()
    /** 向前预解析窗口大小 */
    private val preloadAhead = 4
    /** 各首的运行时错误重试上限 */
    private val maxSwitchTries = 3
    /** 切换到新源后待 Toast 的（歌曲 mediaId -> 新源 displayName）；真正开始播放时再 Toast，避免失败还提示 */
    private val pendingSwitchToast = mutableMapOf<String, String>()

    /**
     * Falls back to the raw source id when the registry has no entry for it.
     */
    private fun displayNameOf(sourceId: String): String =
        sourceRegistry.byId(sourceId)?.displayName ?: sourceId

    /**
     * 将一首歌解析为可播放：原源无直链/直链不可达则跨源换源。
     * 返回 (可能已替换为新源的歌曲, url)；无解返回 null。
     */
    private suspend fun resolvePlayable(song: Song): Pair<Song, String>? {
        // A song that already carries playUrl is returned without verification or switching.
        song.playUrl?.let { return song to it }     // 已有直链，直接使用
        // Exceptions from the source lookup or getSongUrl become null, which sends the song down
        // the switching path.
        val orig = runCatching { sourceRegistry.byId(song.source.id)?.getSongUrl(song) }.getOrNull()
        if (!orig.isNullOrBlank() && autoSwitch.verifyUrl(orig)) return song to orig
        // Only a non-blank original URL that failed verification is recorded. The key uses
        // extra["srcId"] when present, otherwise song.id.
        if (!orig.isNullOrBlank()) autoSwitch.recordBadUrl(AutoSwitchSource.badKeyOf(song.source.id, song.extra["srcId"] ?: song.id), orig)
        // The empty set is the second argument here. The runtime error path passes the failing
        // song's source id in that position instead.
        val sw = runCatching { autoSwitch.trySwitch(song, emptySet()) }.getOrNull()
        if (sw != null) {
            android.util.Log.w("PlayerManager", "跨源自动换源: ${song.source.id} -> ${sw.song.source.id} (${sw.song.mediaId})")
            // The toast is queued under the new song's mediaId and shown only once that item
            // actually starts playing.
            pendingSwitchToast[sw.song.mediaId] = displayNameOf(sw.song.source.id)
            return sw.song to sw.url
        }
        return null
    }

    // ---- 目标与播放 ----

    /** 播放整个队列，从指定位置开始，自动对起播首曲解析 URL（失败跨源换源） */
    fun playQueue(songs: List<Song>, index: Int) {
        scope.launch {
            if (songs.isEmpty()) return@launch
            val c = controller ?: run {
                android.util.Log.e("PlayerManager", "controller 为 null，无法播放")
                return@launch
            }
            // An out-of-range index is clamped. With 5 songs, 7 becomes 4 and -1 becomes 0.
            val start = index.coerceIn(0, songs.lastIndex)
            // Only the starting song is resolved before anything is queued. If it fails, a toast
            // is shown and the current queue is left untouched.
            val head = runCatching { resolvePlayable(songs[start]) }.getOrNull()
            if (head == null) {
                Toast.makeText(context, "该歌曲无可用播放源（可能为 VIP 或无版权）", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // queueSongs holds the resolved head song, while pendingSongs keeps the caller's
            // original list. The later resolution passes read from pendingSongs by index.
            val list = songs.toMutableList(); list[start] = head.first
            queueSongs = list
            _queue.value = queueSongs
            pendingSongs = songs
            try {
                // Every item except the start is built with a null URL. ensureWindow and
                // onMediaItemTransition look for such items by their null or empty uri.
                val items = songs.mapIndexed { i, s ->
                    if (i == start) toMediaItem(head.first, head.second) else toMediaItem(s, null)
                }
                c.setMediaItems(items, start, 0L)
                // The mode is reapplied after setMediaItems so the new queue plays with the
                // current shuffle and repeat settings.
                applyMode(c, _playMode.value)
                c.prepare()
                c.play()
                android.util.Log.d("PlayerManager", "播放命令已发送, 队列=${songs.size} 起播=$start")
                _currentSong.value = head.first
            } catch (e: Exception) {
                android.util.Log.e("PlayerManager", "播放异常", e)
            }
            // This runs even if the try block failed. For the start item it finds a non-empty uri
            // and moves on to the next ones.
            ensureWindow(c, start)
        }
    }

    /** 播放单首歌（在 context 队列中定位 index；不在队列则建单曲队列） */
    fun play(song: Song, context: List<Song> = emptyList()) {
        // The match is by mediaId, so an equal song in a different list position still counts. If
        // there is no match, a one-song queue is used.
        val idx = context.indexOfFirst { it.mediaId == song.mediaId }
        if (idx >= 0) playQueue(context, idx) else playQueue(listOf(song), 0)
    }

    /**
     * 向前预解析窗口 [fromIndex, fromIndex+preloadAhead]（仅对尚无直链的 MediaItem），
     * 先校验/换源再 replaceMediaItem 成可播放 URL。当前索引的 transition 由 onMediaItemTransition 补解析。
     */
    private fun ensureWindow(c: MediaController, fromIndex: Int) {
        // The window is inclusive. Starting at 2 with 10 songs covers 2..6. With 5 songs it stops
        // at lastIndex 4.
        if (fromIndex !in pendingSongs.indices) return
        val end = minOf(fromIndex + preloadAhead, pendingSongs.lastIndex)
        // Each new window cancels the previous pass, so only one preload pass runs at a time.
        preloadJob?.cancel()
        preloadJob = scope.launch {
            for (i in fromIndex..end) {
                if (i !in pendingSongs.indices) return@launch
                // If the controller's queue is shorter than pendingSongs, the pass ends here
                // rather than throwing.
                val cur = runCatching { c.getMediaItemAt(i) }.getOrNull() ?: return@launch
                // 已是可播放 URL（非空）则跳过
                val uri = cur.localConfiguration?.uri
                // Items that already have a URI, including the resolved start item, are skipped
                // without a network call.
                if (uri != null && uri != Uri.EMPTY) continue
                val res = runCatching { resolvePlayable(pendingSongs[i]) }.getOrNull() ?: continue
                // The song list is updated before the media item is replaced, so a switched source
                // shows in the queue even if the replace fails.
                writeResolved(i, res.first)
                runCatching { c.replaceMediaItem(i, toMediaItem(res.first, res.second)) }
                    .onFailure { android.util.Log.w("PlayerManager", "预解析替换失败 i=$i", it) }
            }
        }
    }
    private var preloadJob: Job? = null

    /** 将已解析歌曲写回内部列表与 _queue（保持换源结果的 UI 同步） */
    private fun writeResolved(index: Int, song: Song) {
        // Indexes outside queueSongs are ignored.
        if (index !in queueSongs.indices) return
        val updated = queueSongs.toMutableList()
        updated[index] = song
        // A new list is assigned so the StateFlow's equality check sees a change and emits it;
        // changing the old list in place would not.
        queueSongs = updated
        _queue.value = updated
    }

    fun togglePlayPause() {
        controller?.let { if (it.isPlaying) it.pause() else it.play() }
    }

    fun next() = controller?.seekToNextMediaItem()
    fun previous() = controller?.seekToPreviousMediaItem()
    fun seekTo(ms: Long) = controller?.seekTo(ms)
    fun cyclePlayMode() = setPlayMode(_playMode.value.next())

    /** 设置播放模式：同步 StateFlow 与底层 Player（shuffle/repeat） */
    fun setPlayMode(mode: PlayMode) {
        _playMode.value = mode
        controller?.let { applyMode(it, mode) }
    }

    private fun applyMode(c: MediaController, mode: PlayMode) {
        when (mode) {
            // SEQUENCE loops the whole queue, as SHUFFLE does, rather than stopping at the end.
            PlayMode.SEQUENCE -> { c.shuffleModeEnabled = false; c.repeatMode = Player.REPEAT_MODE_ALL }
            PlayMode.SHUFFLE -> { c.shuffleModeEnabled = true; c.repeatMode = Player.REPEAT_MODE_ALL }
            PlayMode.REPEAT_ONE -> { c.shuffleModeEnabled = false; c.repeatMode = Player.REPEAT_MODE_ONE }
        }
    }

    /**
     * REPEAT_MODE_ONE wins over shuffle, so shuffle on with repeat-one maps to REPEAT_ONE.
     */
    private fun modeOf(c: MediaController) = when {
        c.repeatMode == Player.REPEAT_MODE_ONE -> PlayMode.REPEAT_ONE
        c.shuffleModeEnabled -> PlayMode.SHUFFLE
        else -> PlayMode.SEQUENCE
    }

    private val controllerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _isPlaying.value = isPlaying
            // 切源后的真正开始播放时才提示（避免失败/取消时误报）
            if (isPlaying) {
                // Removing the entry means each switch toast is shown once, on the first time that
                // item plays.
                controller?.currentMediaItem?.mediaId?.let { id ->
                    pendingSwitchToast.remove(id)?.let { name ->
                        Toast.makeText(context, "已自动切换到${name}播放", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // The error retry budget is counted per item and starts over on every transition.
            errorRetryCount = 0
            val c = controller ?: return
            val mid = mediaItem?.mediaId
            // Becomes null when the new item's mediaId is not in queueSongs.
            _currentSong.value = queueSongs.find { it.mediaId == mid }
            val idx = c.currentMediaItemIndex
            // The index is negative when the timeline is empty, and nothing is resolved then.
            if (idx < 0) return
            // 推进预解析窗口（含当前与未来）
            ensureWindow(c, idx)
            // 当前首尚无直链 → 解析+换源后替换+重播
            val uri = mediaItem?.localConfiguration?.uri
            if (uri == null || uri == Uri.EMPTY) {
                scope.launch {
                    // The song comes from pendingSongs by index, the same list ensureWindow uses,
                    // so this matches the controller's order from playQueue.
                    val cur = pendingSongs.getOrNull(idx) ?: return@launch
                    val res = runCatching { resolvePlayable(cur) }.getOrNull() ?: return@launch
                    writeResolved(idx, res.first)
                    runCatching {
                        c.replaceMediaItem(idx, toMediaItem(res.first, res.second))
                        c.prepare(); c.play()
                    }.onFailure { android.util.Log.w("PlayerManager", "补解析后重播失败", it) }
                }
            }
        }

        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            _shuffle.value = shuffleModeEnabled
            controller?.let { _playMode.value = modeOf(it) }
        }

        override fun onRepeatModeChanged(repeatMode: Int) {
            _repeat.value = repeatMode == Player.REPEAT_MODE_ALL
            controller?.let { _playMode.value = modeOf(it) }
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            _speed.value = playbackParameters.speed
        }

        /** 当前首的运行时错误重试计数（防死循环：连续失败超过阈值则 Toast 不再跳） */
        private var errorRetryCount = 0

        override fun onPlayerError(error: PlaybackException) {
            android.util.Log.e(
                "Player",
                "播放错误 code=${error.errorCode} msg=${error.message} cause=${error.cause}",
            )
            val c = controller ?: return
            val reason = error.errorCodeName?.takeIf { it.isNotBlank() } ?: (error.message ?: "未知错误")
            // 直链未解析（空），由 onMediaItemTransition 补解析，不算播放失败
            val uri = c.currentMediaItem?.localConfiguration?.uri
            // An item with no URL is left for the transition handler and uses none of the retry
            // budget.
            if (uri == null || uri == Uri.EMPTY) {
                android.util.Log.w("PlayerManager", "直链尚未解析（$reason），等待补解析")
                return
            }
            // With maxSwitchTries = 3, three errors in a row on one item each try a switch. The
            // fourth shows a toast, resets the count and stops.
            if (errorRetryCount >= maxSwitchTries) {
                errorRetryCount = 0
                Toast.makeText(context, "播放失败：$reason", Toast.LENGTH_LONG).show()
                return
            }
            errorRetryCount++
            // 失败时跨源换源，否则换下一首
            val cur = c.currentMediaItem
            val curSong = queueSongs.find { it.mediaId == cur?.mediaId }
            if (curSong == null) {
                fallbackAfterPlayerError(c, reason); return
            }
            // 把当前失败的 URL 记为坏链，避免下次再用它
            val curUrlStr = c.currentMediaItem?.localConfiguration?.uri?.toString() ?: ""
            if (curUrlStr.startsWith("http")) {
                autoSwitch.recordBadUrl(
                    AutoSwitchSource.badKeyOf(curSong.source.id, curSong.extra["srcId"] ?: curSong.id),
                    curUrlStr,
                )
            }
            scope.launch {
                // Exceptions from trySwitch are caught and count the same as finding no
                // alternative, which falls back to skipping.
                val sw = runCatching { autoSwitch.trySwitch(curSong, setOf(curSong.source.id)) }.getOrNull()
                if (sw != null) {
                    // Every queue entry with the failed mediaId is replaced by the switched song.
                    queueSongs = queueSongs.map { if (it.mediaId == cur?.mediaId) sw.song else it }
                    pendingSwitchToast[sw.song.mediaId] = displayNameOf(sw.song.source.id)
                    android.util.Log.w("PlayerManager", "运行时错误跨源换源: ${curSong.source.id} -> ${sw.song.source.id}")
                    // Only the failed item is replaced, so the rest of the queue stays.
                    c.replaceMediaItem(c.currentMediaItemIndex, toMediaItem(sw.song, sw.url))
                    c.prepare(); c.play()
                } else {
                    fallbackAfterPlayerError(c, reason)   // 兜底换下一首
                }
            }
        }

        private fun fallbackAfterPlayerError(c: MediaController, reason: String) {
            // An item is skipped only when there is one after it. On the last item, or an empty
            // queue, the else branch retries in place instead.
            if (c.mediaItemCount > 0 && c.currentMediaItemIndex < c.mediaItemCount - 1) {
                Toast.makeText(context, "播放失败（$reason），已自动切换下一首", Toast.LENGTH_SHORT).show()
                // After an error the player is idle: moving to the next item alone would not start it.
                c.seekToNextMediaItem()
                c.prepare()
            } else {
                Toast.makeText(context, "播放失败（$reason），正在重试", Toast.LENGTH_SHORT).show()
                // Seeking to the current position restarts playback from where it stopped, on the
                // same item.
                c.seekTo(c.currentPosition)
                c.play()
            }
        }
    }
}
