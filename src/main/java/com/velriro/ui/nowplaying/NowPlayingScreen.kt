package com.velriro.ui.nowplaying

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velriro.model.Song
import com.velriro.ui.components.ImageCropDialog
import com.velriro.ui.components.loadBitmapForCrop

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NowPlayingScreen(
    onBack: () -> Unit,
    onSeek: (Long) -> Unit = {},
    onSongQueue: (Song) -> Unit = {},
    onSongMore: (Song) -> Unit = {},
    onSongAction: (Song) -> Unit = {},
) {
    val viewModel: NowPlayingViewModel = hiltViewModel()
    val uiState by viewModel.currentSong.collectAsStateWithLifecycle()
    val isPlaying by viewModel.isPlaying.collectAsStateWithLifecycle()
    val playMode by viewModel.playMode.collectAsStateWithLifecycle()

    val backgroundPath by viewModel.playerBackgroundPath.collectAsStateWithLifecycle()
    val themeConfig by viewModel.themeConfig.collectAsStateWithLifecycle()
    // blurStrength is clamped to 0..1 and scaled to 0–40dp, e.g. 0.5 gives 20dp and 3.0 gives
    // 40dp.
    val blurDp = (themeConfig.blurStrength.coerceIn(0f, 1f) * 40f).dp

    // 歌词翻译数据
    val lyricTranslation by viewModel.lyricTranslation.collectAsStateWithLifecycle()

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
    var croppedBitmap by remember { mutableStateOf<Bitmap?>(null) }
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
        if (bmp == null) pendingUri = null else croppedBitmap = bmp
    }

    // Sync page state with ViewModel
    LaunchedEffect(pagerState.currentPage) {
        // Writes the settled page back, so the next launch of this screen opens on the same page.
        viewModel.showLyrics = pagerState.currentPage == 1
    }

    // Fallback tint used until a cover colour is set. Every change eases over 600ms into the
    // gradient, the dots and the controls.
    var coverColor by remember { mutableStateOf(Color(0xFFFF6B00)) }
    val animatedCoverColor by animateColorAsState(
        targetValue = coverColor,
        animationSpec = tween(600, easing = FastOutSlowInEasing),
        label = "coverColor",
    )

    Box(modifier = Modifier.fillMaxSize()) {

        // ── Layer 1：背景源加载 ───────────────────────────────────────────
        // 显式背景图设置后，不再把专辑封面叠到底层参与 blur。
        val bgSource = backgroundPath?.takeIf { it.isNotBlank() } ?: uiState?.coverUrl

        // The fade runs only when the source switches, either between a custom background and the
        // cover or from one song's cover to another's. A custom path that is blank falls back to
        // the cover URL.
        Crossfade(
            targetState = bgSource,
            animationSpec = tween(600, easing = FastOutSlowInEasing),
            label = "bgCrossfade",
        ) { _ ->
            BackgroundCover(blurDp, backgroundPath)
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
                currentSong = uiState,
                onBack = onBack,
                onMenu = { song -> songMenu(context, song) },
                onMore = onSongMore,
                onAction = onSongAction,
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
                PagerPage(
                    page, viewModel, scope, pagerState, onSeek, onSongQueue, backgroundPicker,
                    uiState, animatedCoverColor, lyricTranslation, isPlaying, coverColor, backgroundPath,
                )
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
                onPickImage = { backgroundPicker.launch("image/*") },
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
    croppedBitmap?.let { bmp ->
        ImageCropDialog(
            source = bmp,
            onDismiss = {
                bmp.recycle()
                croppedBitmap = null
                pendingUri = null
            },
            onConfirm = { cropped ->
                viewModel.saveCroppedPlayerBackground(cropped)
                bmp.recycle()
                croppedBitmap = null
                pendingUri = null
            },
        )
    }
}
