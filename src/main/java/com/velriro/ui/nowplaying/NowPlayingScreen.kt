package com.velriro.ui.nowplaying

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.HideImage
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velriro.model.LyricLine
import com.velriro.model.PlayMode
import com.velriro.model.Playlist
import com.velriro.model.Song
import com.velriro.model.ThemeConfig
import com.velriro.ui.components.AddToPlaylistDialog
import com.velriro.ui.components.ImageCropDialog
import com.velriro.ui.components.NeteaseTurntable
import com.velriro.ui.components.ThinSeekBar
import com.velriro.ui.components.loadBitmapForCrop
import com.velriro.ui.components.seekBubbleLabel
import com.velriro.ui.theme.PressFeedback
import com.velriro.ui.theme.pressable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NowPlayingScreen(
    onBack: () -> Unit,
    onCoverSeedChange: (Long) -> Unit = {},
    onOpenComments: (Song) -> Unit = {},
    onOpenArtist: (Song) -> Unit = {},
    onOpenAlbum: (Song) -> Unit = {},
) {
    val viewModel: NowPlayingViewModel = hiltViewModel()
    // The pager's pages read these State holders themselves (NowPlayingPagerContent).
    val songState = viewModel.currentSong.collectAsStateWithLifecycle()
    val currentSong by songState
    val isPlayingState = viewModel.isPlaying.collectAsStateWithLifecycle()
    val isPlaying by isPlayingState
    val playMode by viewModel.playMode.collectAsStateWithLifecycle()

    val backgroundPathState = viewModel.playerBackgroundPath.collectAsStateWithLifecycle()
    val backgroundPath by backgroundPathState
    val themeConfig by viewModel.themeConfig.collectAsStateWithLifecycle()
    // blurStrength is clamped to 0..1 and scaled to 0–40dp, e.g. 0.5 gives 20dp and 3.0 gives
    // 40dp.
    val blurDp = (themeConfig.blurStrength.coerceIn(0f, 1f) * 40f).dp

    // 歌词翻译数据
    val lyricTranslationState = viewModel.lyricTranslation.collectAsStateWithLifecycle()

    // Page 1 is the lyrics page and page 0 the cover page. The start page comes from the
    // ViewModel, so the last choice survives recomposition and recreation.
    val initialLyricsVisible = viewModel.showLyrics
    val pagerState = rememberPagerState(
        initialPage = if (initialLyricsVisible) 1 else 0,
        pageCount = { 2 },
    )
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // ── 背景默认图裁剪：选图 → Bitmap 裁剪 → 保存 ──────────────────
    var pendingUri by remember { mutableStateOf<Uri?>(null) }
    // Holds the decoded source image. While it is non-null the crop dialog is shown, and that
    // dialog recycles it on dismiss or confirm, so it must not be drawn after either.
    var cropSource by remember { mutableStateOf<Bitmap?>(null) }
    var cropLoading by remember { mutableStateOf(false) }

    // GetContent delivers null when the user backs out. That null is stored and ignored by the
    // decode effect.
    val backgroundPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        pendingUri = uri
    }

    // 选图后解码为 Bitmap，再交给裁剪弹窗处理
    LaunchedEffect(pendingUri) {
        // Runs on every change of pendingUri. A cancelled picker and each reset to null store
        // null, so nothing is decoded then.
        val uri = pendingUri ?: return@LaunchedEffect
        // Shows the blocking progress dialog below for the duration of the decode. The flag is
        // cleared whether or not decoding produced a bitmap.
        cropLoading = true
        val bmp = loadBitmapForCrop(context, uri)
        cropLoading = false
        // Clearing pendingUri on a failed decode lets the same image be picked again. The effect
        // is keyed on it and would not rerun for an unchanged value. On success it stays set until
        // the crop dialog closes, and both close paths reset it.
        if (bmp == null) pendingUri = null else cropSource = bmp
    }

    // Sync page state with ViewModel
    LaunchedEffect(pagerState.currentPage) {
        // Writes the settled page back, so the next launch of this screen opens on the same page.
        viewModel.showLyrics = pagerState.currentPage == 1
    }

    // Fallback tint used until a cover colour is set. Every change eases over 600ms into the
    // gradient, the dots and the controls.
    val coverColorState = remember { mutableStateOf(Color(0xFFFF6B00)) }
    val coverColor by coverColorState
    val animatedCoverColorState = animateColorAsState(
        targetValue = coverColor,
        animationSpec = tween(600, easing = FastOutSlowInEasing),
        label = "coverColor",
    )
    val animatedCoverColor by animatedCoverColorState

    Box(modifier = Modifier.fillMaxSize()) {

        // ── Layer 1：背景源加载 ───────────────────────────────────────────
        // 显式背景图设置后，不再把专辑封面叠到底层参与 blur。
        val bgSource = backgroundPath?.takeIf { it.isNotBlank() } ?: currentSong?.coverUrl

        // The fade runs only when the source switches, either between a custom background and the
        // cover or from one song's cover to another's. A custom path that is blank falls back to
        // the cover URL.
        Crossfade(
            targetState = bgSource,
            animationSpec = tween(600, easing = FastOutSlowInEasing),
            label = "bgCrossfade",
        ) { source ->
            NowPlayingBackgroundImage(source, blurDp, backgroundPathState)
        }

        // ── Layer 2：半透明覆盖层 ───────────────────────
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color(0xFF0A0A0E).copy(alpha = 0.62f),
                            animatedCoverColor.copy(alpha = 0.28f),
                            Color(0xFF0A0A0E).copy(alpha = 0.94f),
                        ),
                    ),
                ),
        )

        // ── Layer 3：前景内容 ─────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ── 顶栏 ─────────────────────────────────────
            NeteaseTopBar(
                song = currentSong,
                onBack = onBack,
                onShare = { song -> shareSong(context, song) },
                onArtistClick = onOpenArtist,
                onAlbumClick = onOpenAlbum,
            )

            // Keeps the off-screen page composed, so swiping between cover and lyrics does not
            // rebuild it each time.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                beyondViewportPageCount = 1,
            ) { page ->
                NowPlayingPagerContent(
                    viewModel, scope, pagerState, onCoverSeedChange, onOpenComments, backgroundPicker,
                    songState, animatedCoverColorState, lyricTranslationState, isPlayingState, coverColorState,
                    backgroundPathState,
                )(this, page)
            }

            // ── 翻页指示圆点 ─────────────────────────────────────────────
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
            ) {
                // Two dots match the pager's fixed page count of 2. The selected dot widens from
                // 6dp to 16dp over 260ms.
                repeat(2) { index ->
                    val selected = pagerState.currentPage == index
                    val dotW by animateFloatAsState(
                        targetValue = if (selected) 16f else 6f,
                        animationSpec = tween(260, easing = FastOutSlowInEasing),
                        label = "dot$index",
                    )
                    Box(
                        modifier = Modifier
                            .size(width = dotW.dp, height = 6.dp)
                            .clip(CircleShape)
                            .background(
                                if (selected) animatedCoverColor
                                else Color.White.copy(alpha = 0.35f),
                            ),
                    )
                }
            }

            // ── 进度条 ───────────────────────────────────────────────────
            PlayerProgressSection(viewModel, animatedCoverColor)

            Spacer(modifier = Modifier.height(20.dp))

            // ── 底部控制区 ───────────────────────────────────────────────
            val hasBackground = backgroundPath.isNullOrBlank().not()
            // hasBackground is true only for a non-blank path. The picker is limited to image MIME
            // types.
            MainControls(
                viewModel, isPlaying, playMode, animatedCoverColor, hasBackground,
                onPickBackground = { backgroundPicker.launch("image/*") },
            )

            Spacer(modifier = Modifier.height(14.dp))
        }
    }

    // ── 裁剪弹窗：加载 Bitmap、裁剪中 ──────────────────────────────────
    if (cropLoading) {
        // The empty dismiss handler and confirm button keep the dialog up until decoding finishes,
        // because back presses and outside taps do nothing.
        AlertDialog(
            onDismissRequest = { /* 解码中不可取消 */ },
            confirmButton = {},
            text = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                    Text(
                        "加载图片中…",
                        color = Color.Black,
                    )
                }
            },
        )
    }

    // ── 裁剪界面 ──────────────
    cropSource?.let { bmp ->
        ImageCropDialog(
            source = bmp,
            onDismiss = {
                bmp.recycle()
                cropSource = null
                pendingUri = null
            },
            onConfirm = { cropped ->
                viewModel.saveCroppedPlayerBackground(cropped)
                bmp.recycle()
                cropSource = null
                pendingUri = null
            },
        )
    }
}

// DiscPage: the cover switcher, the favourite, comments and more buttons, the more menu
// and the add-to-playlist dialog.
@Composable
internal fun DiscPage(
    model: NowPlayingViewModel,
    song: Song,
    isPlaying: Boolean,
    positionMs: Long,
    onCoverColor: (Color) -> Unit,
    onComments: (Song) -> Unit,
    onShowLyrics: () -> Unit,
    onPickBackground: () -> Unit,
    hasCustomBg: Boolean
) {
    val favs by model.favoriteIds.collectAsStateWithLifecycle()
    val speed by model.speed.collectAsStateWithLifecycle()
    val sleepEnd by model.sleepTimerEndMs.collectAsStateWithLifecycle()
    val localPlaylists by model.localPlaylists.collectAsStateWithLifecycle()
    val lyricTranslation by model.lyricTranslation.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var moreOpen by remember { mutableStateOf(false) }
    var addToPlaylistOpen by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the collected favourites set.
    val isFav = song.mediaId in favs
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // Keeps the square cover inside both limits. For example, 400×500 dp gives min(352,
            // 430) = 352 dp.
            val coverSize = minOf(maxWidth * 0.88f, maxHeight * 0.86f)
            // Keyed on mediaId, so the cover animates only on a track change, not on play/pause or
            // position updates. The new cover enters from half the width on the right over 260 ms;
            // the old one leaves to the left over a shorter 180 ms.
            AnimatedContent(
                targetState = song.mediaId,
                transitionSpec = {
                    (slideInHorizontally(tween(260, easing = FastOutSlowInEasing)) { it / 2 } + fadeIn(tween(260, easing = FastOutSlowInEasing)))
                        .togetherWith(slideOutHorizontally(tween(180, easing = FastOutSlowInEasing)) { -it / 2 } + fadeOut(tween(180, easing = FastOutSlowInEasing)))
                },
                label = "coverSwitch"
            ) {
                CoverContent(song, coverSize, onShowLyrics, isPlaying, onCoverColor)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            // The heart's look comes from the favoriteIds flow, so it only changes once the model
            // emits the new set.
            PressIconButton(onClick = { model.toggleFavorite(song) }) {
                Icon(
                    if (isFav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    if (isFav) "取消喜欢" else "喜欢",
                    Modifier.size(26.dp),
                    tint = if (isFav) Color(0xFFEC4141) else Color.White
                )
            }
            PressIconButton(onClick = { onComments(song) }) { Icon(Icons.AutoMirrored.Filled.Comment, "评论", Modifier.size(26.dp)) }
            Box(contentAlignment = Alignment.TopStart) {
                PressIconButton(onClick = { moreOpen = true }) { MoreIconContent(positionMs, speed, sleepEnd) }
                DropdownMenu(expanded = moreOpen, onDismissRequest = { moreOpen = false }) {
                    // This header row shows the current speed and only closes the menu.
                    DropdownMenuItem(text = { SpeedLabel(speed) }, onClick = { moreOpen = false })
                    listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { value ->
                        DropdownMenuItem(
                            text = { SpeedOption(value) },
                            onClick = { model.setSpeed(value); moreOpen = false }
                        )
                    }
                    // One item toggles the timer. A positive sleepEnd means a timer is running, so
                    // it is cancelled; otherwise a 30-minute timer starts.
                    DropdownMenuItem(text = { SleepTimerLabel(sleepEnd) }, onClick = {
                        if (sleepEnd > 0L) model.cancelSleepTimer() else model.setSleepTimer(30)
                        moreOpen = false
                    })
                    listOf(15, 30, 45, 60, 90, 120).forEach { minutes ->
                        DropdownMenuItem(
                            text = { SleepOption(minutes) },
                            onClick = { model.setSleepTimer(minutes); moreOpen = false }
                        )
                    }
                    DropdownMenuItem(
                        text = { TranslationLabel(lyricTranslation) },
                        onClick = { model.setLyricTranslation(!lyricTranslation); moreOpen = false }
                    )
                    // Closes the menu before opening the dialog so the two are never shown
                    // together.
                    DropdownMenuItem(
                        text = { MenuRow(Icons.Filled.Add, "添加到歌单") },
                        onClick = { moreOpen = false; addToPlaylistOpen = true }
                    )
                    DropdownMenuItem(
                        text = { MenuRow(Icons.Filled.Image, "设置播放器背景") },
                        onClick = { moreOpen = false; onPickBackground() }
                    )
                    // The clear option appears only while a custom background is set.
                    if (hasCustomBg) {
                        DropdownMenuItem(
                            text = { MenuRow(Icons.Filled.HideImage, "清除玩家背景") },
                            onClick = { moreOpen = false; model.clearPlayerBackground() }
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
    }
    // The dialog sits outside the Column. Only onDismiss clears the flag; onAdd and onCreateAndAdd
    // leave it set.
    if (addToPlaylistOpen) {
        AddToPlaylistDialog(
            playlists = localPlaylists,
            onDismiss = { addToPlaylistOpen = false },
            onAdd = { playlistId -> model.addToPlaylist(playlistId, song) },
            onCreateAndAdd = { name -> model.createPlaylistWith(name, song) }
        )
    }
}

// The disc of the current song; a tap turns to the lyrics page, and the cover's dominant colour
// is reported once it has loaded.
@Composable
private fun CoverContent(song: Song, coverSize: Dp, onShowLyrics: () -> Unit, isPlaying: Boolean, onCoverColor: (Color) -> Unit) {
    NeteaseTurntable(
        coverUrl = song.coverUrl,
        isPlaying = isPlaying,
        modifier = Modifier.size(coverSize).clickable(onClick = onShowLyrics),
        onDominantColor = onCoverColor,
    )
}

// The more button's icon. A badge shows a speed other than 1x or, while a sleep timer runs, the
// minutes left; positionMs ticks with playback, so those minutes are refreshed as the song plays.
@Composable
private fun MoreIconContent(positionMs: Long, speed: Float, sleepEnd: Long) {
    val minutesLeft = remember(positionMs / 1000, sleepEnd) {
        ((sleepEnd - System.currentTimeMillis() + 59_999L) / 60_000L).coerceAtLeast(0L)
    }
    BadgedBox(badge = {
        if (sleepEnd > 0L) Badge { Text("${minutesLeft}分") } else if (speed != 1f) Badge { Text("${speed}x") }
    }) {
        Icon(Icons.Filled.MoreVert, "更多", Modifier.size(26.dp))
    }
}

@Composable
private fun SpeedLabel(speed: Float) {
    Text("播放速度：${speed}x", color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun SpeedOption(value: Float) {
    Text("${value}x")
}

// With a running timer the line tells when playback stops and cancels it; otherwise it starts the
// default 30 minutes.
@Composable
private fun SleepTimerLabel(sleepEnd: Long) {
    val text = if (sleepEnd > 0L) {
        "取消睡眠定时（" + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(sleepEnd)) + " 停止）"
    } else {
        "睡眠定时 30 分钟"
    }
    Text(text, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun SleepOption(minutes: Int) {
    Text("${minutes} 分钟后停止")
}

@Composable
private fun TranslationLabel(on: Boolean) {
    Text(if (on) "关闭歌词翻译" else "显示歌词翻译")
}

@Composable
private fun MenuRow(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}

@Composable
private fun PlayPauseButton(isPlaying: Boolean, onClick: () -> Unit, activeColor: Color) {
    // Subtle bouncy press feedback on the round play button.
    val pressInteraction = remember { MutableInteractionSource() }
    val pressed by pressInteraction.collectIsPressedAsState()
    val playScale by animateFloatAsState(
        targetValue = if (pressed) 0.86f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 500f),
        label = "playScale"
    )
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(68.dp)
            .graphicsLayer { scaleX = playScale; scaleY = playScale },
        interactionSource = pressInteraction
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .shadow(
                    elevation = 10.dp,
                    shape = CircleShape,
                    spotColor = activeColor.copy(alpha = 0.6f)
                ),
            shape = CircleShape,
            color = activeColor
        ) {
            PlayPauseIcon(isPlaying = isPlaying, modifier = Modifier)
        }
    }
}

// The animated play/pause glyph, centred in its box and named for what a tap does.
@Composable
private fun PlayPauseIcon(isPlaying: Boolean, modifier: Modifier) {
    Box(
        modifier = modifier.fillMaxSize().semantics { contentDescription = if (isPlaying) "暂停" else "播放" },
        contentAlignment = Alignment.Center,
    ) {
        PlayPauseContent(isPlaying)()
    }
}

/**
 * Position state is read directly in composition, so this section recomposes as playback advances.
 */
@SuppressLint("FrequentlyChangingValue")
@Composable
private fun PlayerProgressSection(model: NowPlayingViewModel, activeColor: Color) {
    val progress by model.currentPosition.collectAsStateWithLifecycle()
    val duration by model.duration.collectAsStateWithLifecycle()
    val bufferedPosition by model.bufferedPosition.collectAsStateWithLifecycle()
    // While the user is dragging, the bar shows dragProgress instead of the playback position.
    var dragging by remember { mutableStateOf(false) }
    var dragProgress by remember { mutableFloatStateOf(0f) }
    // Clamped to at least 1 ms so the fraction divisions below never divide by zero while the
    // duration is still 0; the bar then shows 0.
    val totalDuration = duration.coerceAtLeast(1L)
    // Position is clamped into the track before dividing. For example, 90_000 ms of 180_000 ms
    // gives 0.5, and a position past the end still shows 1.
    val shownProgress =
        if (dragging) dragProgress else (progress.coerceIn(0L, duration).toFloat() / totalDuration).coerceIn(0f, 1f)
    val bufferFraction = (bufferedPosition.coerceIn(0L, duration).toFloat() / totalDuration).coerceIn(0f, 1f)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Seek bar callbacks are remembered so the bar isn't handed new lambdas on every recomposition.
        val bubbleLabelFor = remember(totalDuration) {
            { value: Float -> seekBubbleLabel((totalDuration * value).toLong()) }
        }
        // Needs no keys because it only writes local state.
        val onDraggingChange = remember { { started: Boolean -> dragging = started } }
        // Keyed on totalDuration so a seek maps the fraction onto the current track length rather
        // than the one captured at first composition.
        val onSeekTo = remember(model, totalDuration) {
            { value: Float -> seekProgress(model, totalDuration, value) }
        }

        ThinSeekBar(
            progress = shownProgress,
            bufferedProgress = bufferFraction,
            activeColor = activeColor,
            trackColor = Color.White.copy(alpha = 0.16f),
            bufferColor = Color.White.copy(alpha = 0.3f),
            thumbColor = activeColor,
            labelFormatter = bubbleLabelFor,
            onDraggingChanged = onDraggingChange,
            onSeek = onSeekTo,
            modifier = Modifier.fillMaxWidth(),
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, end = 4.dp, top = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // While dragging, the current-time text shows the scrub position.
            val currentPositionMillis = (if (dragging) (dragProgress * totalDuration).toLong() else progress)
                .coerceAtLeast(0L)
            Text(
                text = formatTime(currentPositionMillis),
                color = if (dragging) activeColor else Color.White.copy(alpha = 0.6f),
                fontSize = 11.sp,
            )
            Text(
                text = formatTime(duration),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 11.sp,
            )
        }
    }
}

private fun seekProgress(
    model: NowPlayingViewModel,
    durationMs: Long,
    fraction: Float,
) {
    // Example: fraction 0.5 of 200000 ms seeks to 100000.
    model.seek((durationMs * fraction).toLong())
}

@Composable
internal fun LyricsPanel(
    model: NowPlayingViewModel,
    lines: List<LyricLine>,
    coverColor: Color,
    showTranslation: Boolean,
    translation: List<LyricLine>,
    onClick: () -> Unit,
) {
    // `indication = null` lets a tap anywhere on the panel call `onClick` with no ripple.
    val tapInteraction = remember { MutableInteractionSource() }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = tapInteraction,
                indication = null,
                onClick = onClick,
            ),
    ) {
        // 盒高较大时歌词放大，较小时回退。
        val fontSize = (maxHeight.value / 30f).coerceIn(15f, 19f)
        // Example: 780dp gives 6.
        val lineSpacing = (maxHeight.value / 130f).coerceIn(5f, 9f)
        if (lines.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "暂无歌词",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = fontSize.sp,
                )
            }
            return@BoxWithConstraints
        }
        val translationMap = remember(translation) {
            // Blank translations are dropped so they never hide a line. For duplicate timestamps,
            // the last entry wins. Lookup needs an exact `timeMs` match.
            translation.filter { it.text.isNotBlank() }.associate { it.timeMs to it.text }
        }
        val listState = rememberLazyListState()
        val position by model.currentPosition.collectAsStateWithLifecycle()
        // Before the first timestamp the search yields 0, so the first line is highlighted early.
        val active = binarySearchCurrentLine(lines, position).coerceAtLeast(0)
        var lastScrolledToActive by remember { mutableIntStateOf(-1) }
        // 高亮行 `active` 随 `position` 变化，只在行号真正切换时才滚动。
        LaunchedEffect(active) {
            if (active < 0 || active == lastScrolledToActive) return@LaunchedEffect
            // A negative offset of half the viewport lowers the target so the active line sits
            // near mid-screen instead of at the top.
            listState.animateScrollToItem(active, scrollOffset = -(listState.layoutInfo.viewportEndOffset / 2))
            // Recorded only after the animation finishes; if a newer `active` cancels this effect,
            // the old index is never stored.
            lastScrolledToActive = active
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = maxHeight * 0.42f, bottom = maxHeight * 0.58f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 以"行下标:时间戳"作为唯一键。
            itemsIndexed(lines, key = { index, line -> "$index:${line.timeMs}" }) { i, line ->
                val focused = i == active
                // 焦点行用封面色并略放大，其余行为半透明白。
                val color by animateColorAsState(
                    if (focused) coverColor else Color.White.copy(alpha = 0.54f),
                    label = "lyricColor",
                )
                // Unfocused lines are 2sp smaller.
                val size by animateFloatAsState(
                    if (focused) fontSize else fontSize - 2f,
                    label = "lyricSize",
                )
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.padding(vertical = lineSpacing.dp),
                ) {
                    Text(
                        text = line.text,
                        color = color,
                        style = MaterialTheme.typography.titleLarge,
                        fontSize = size.sp,
                        textAlign = TextAlign.Center,
                    )
                    // 译文：仅焦点行且译文开启时显示。
                    if (focused && showTranslation) {
                        val tr = translationMap[line.timeMs]
                        if (!tr.isNullOrBlank()) {
                            Text(
                                text = tr,
                                color = Color.White.copy(alpha = 0.78f),
                                style = MaterialTheme.typography.bodyLarge,
                                fontSize = (fontSize - 5f).sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(top = 3.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

// 返回最后一个起始时间不晚于 position 的歌词行下标，没有则为 0。
private fun binarySearchCurrentLine(lines: List<LyricLine>, position: Long): Int {
    // Assumes `lines` are sorted by ascending `timeMs`. Example: times 0, 5000 and 9000 with
    // position 6000 give 1.
    var lo = 0
    var hi = lines.size - 1
    var result = 0
    while (lo <= hi) {
        // `ushr 1` halves the sum without turning negative on Int overflow.
        val mid = (lo + hi) ushr 1
        if (lines[mid].timeMs <= position) {
            lo = mid + 1
            result = mid
        } else {
            hi = mid - 1
        }
    }
    return result
}

private fun formatTime(millis: Long): String {
    val totalSeconds = millis / 1000
    // Minutes are not wrapped into hours: 125000 gives "02:05", 3700000 gives "61:40".
    return "%02d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}

// Icon button with a 48dp touch target that scales down while pressed.
@Composable
private fun PressIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // size comes before pressable, so the press handling covers the whole 48dp box even when the
    // content is smaller.
    Box(
        modifier = modifier
            .size(48.dp)
            .pressable(
                pressScale = 0.86f,
                feedback = PressFeedback.CLICK,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * Header for the now-playing screen: back button, centred title with artist and album lines (the
 * artist line calls onArtistClick, the album line onAlbumClick), and a share button. With a
 * null song the middle stays empty and every song callback does nothing.
 */
@Composable
private fun NeteaseTopBar(
    song: Song?,
    onBack: () -> Unit,
    onShare: (Song) -> Unit,
    onArtistClick: (Song) -> Unit = {},
    onAlbumClick: (Song) -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PressIconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = Color.White)
        }
        // Equal-weight spacers on both sides keep the text column centred between the two buttons.
        Spacer(Modifier.weight(1f))
        // Keyed on mediaId, so it animates only when the track changes. New text slides in from a
        // third of its width to the right over 260 ms, and old text leaves a third to the left
        // over 180 ms.
        AnimatedContent(
            targetState = song?.mediaId,
            transitionSpec = {
                (slideInHorizontally(tween(260, easing = FastOutSlowInEasing)) { it / 3 } + fadeIn(tween(260))) togetherWith
                    (slideOutHorizontally(tween(180, easing = FastOutSlowInEasing)) { -it / 3 } + fadeOut(tween(180)))
            },
            label = "headerSong"
        ) {
            // Title, then the artist and album lines, each opening its page when the song has the id.
            NeteaseTopBarContent(song, onArtistClick, onAlbumClick)
        }
        Spacer(Modifier.weight(1f))
        // Keeps the same click lambda until the song or callback changes.
        val onSharePress = remember(song, onShare) {
            { if (song != null) onShare(song) }
        }
        PressIconButton(onClick = onSharePress) {
            Icon(Icons.Filled.MoreVert,contentDescription = "分享" , tint = Color.White)
        }
    }
}

private fun shareSong(context: Context, song: Song) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, "我正在听《${song.title}》- ${song.artist}")
    }
    // Any startActivity exception is swallowed, so a failed share leaves the caller running.
    runCatching { context.startActivity(Intent.createChooser(intent, "分享歌曲")) }
}

@Composable
private fun MainControls(
    vm: NowPlayingViewModel,
    isPlaying: Boolean,
    playMode: PlayMode,
    accent: Color,
    hasBackground: Boolean,
    onPickBackground: () -> Unit
) {
    // SpaceEvenly gives the five controls equal gaps, which keeps play/pause, the third of five,
    // in the centre.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PlayModeButton(
            playMode = playMode,
            tint = accent,
            onClick = vm::cyclePlayMode
        )
        PressIconButton(onClick = vm::previous) {
            Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首",
                modifier = Modifier.size(40.dp))
        }
        PlayPauseButton(isPlaying, vm::toggle, accent)
        PressIconButton(onClick = vm::next) {
            Icon(Icons.Filled.SkipNext, contentDescription = "下一首",
                modifier = Modifier.size(40.dp))
        }
        // The tint shows whether a background image is set: the accent colour when hasBackground
        // is true, white otherwise.
        PressIconButton(onClick = onPickBackground) {
            Icon(
                Icons.Filled.Image,
                contentDescription = "导入播放页背景图",
                modifier = Modifier.size(24.dp),
                tint = if (hasBackground) accent else Color.White
            )
        }
    }
}

@Composable
private fun PlayModeButton(
    playMode: PlayMode,
    tint: Color,
    onClick: () -> Unit
) {
    PressIconButton(onClick = onClick) {
        // Taken from the current playMode rather than the animated `mode`, so during a crossfade
        // the outgoing and incoming icons share the same target scale: 1.08 for any non-SEQUENCE
        // mode, 0.96 for SEQUENCE.
        val active = playMode != PlayMode.SEQUENCE
        // The fade and the scale both use 180 ms, so the icon swap and its size change finish
        // together.
        AnimatedContent(
            targetState = playMode,
            transitionSpec = { fadeIn(tween(180)) togetherWith fadeOut(tween(180)) },
            label = "playMode"
        ) { mode ->
            val scale by animateFloatAsState(
                targetValue = if (active) 1.08f else 0.96f,
                animationSpec = tween(180),
                label = "playModeIconScale"
            )
            // The else branch covers SEQUENCE and any other PlayMode value, drawing the queue icon
            // at 72% alpha so the default mode looks inactive next to SHUFFLE and SINGLE.
            when (mode) {
                PlayMode.SHUFFLE -> Icon(
                    Icons.Filled.Shuffle,
                    contentDescription = "播放模式：随机",
                    modifier = Modifier
                        .scale(scale)
                        .size(24.dp),
                    tint = tint
                )
                PlayMode.REPEAT_ONE -> Icon(
                    Icons.Filled.RepeatOne,
                    contentDescription = "播放模式：单曲循环",
                    modifier = Modifier
                        .scale(scale)
                        .size(24.dp),
                    tint = tint
                )
                else -> Icon(
                    Icons.AutoMirrored.Filled.QueueMusic,
                    contentDescription = "播放模式：顺序",
                    modifier = Modifier
                        .scale(scale)
                        .size(24.dp),
                    tint = tint.copy(alpha = 0.72f)
                )
            }
        }
    }
}
