package com.velriro.ui.nowplaying

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velriro.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws one pager page from State holders, so a page recomposes when the song, colours, play state
 * or custom background change.
 */
internal class NowPlayingPagerContent(
    private val vm: NowPlayingViewModel,
    private val pagerScope: CoroutineScope,
    private val pagerState: PagerState,
    private val onCoverColor: (Long) -> Unit,
    private val onComments: (Song) -> Unit,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val songDelegate: State<Song?>,
    private val coverColorDelegate: State<Color>,
    private val showTranslationDelegate: State<Boolean>,
    private val isPlayingDelegate: State<Boolean>,
    private val coverColorRawDelegate: MutableState<Color>,
    private val playerBgDelegate: State<String?>,
) {
    // Page 1 shows the lyrics, every other page the disc.
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        val song by songDelegate
        // With no song, every page shows the same placeholder text, whatever the index.
        if (song == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无播放", color = Color.White.copy(alpha = 0.7f))
            }
        } else if (page == 1) {
            // Page 1's translation callback scrolls the pager back to page 0.
            LyricsPanel(
                model = vm,
                lines = vm.lyrics.lines,
                coverColor = coverColorDelegate.value,
                showTranslation = showTranslationDelegate.value,
                translation = vm.lyrics.translation,
                onClick = { pagerScope.launch { scrollToFirstPage(pagerState) } },
            )
        } else {
            // The disc's "more" badge follows the playback position (see MoreIconContent).
            DiscPage(
                model = vm,
                song = songDelegate.value!!,
                isPlaying = isPlayingDelegate.value,
                positionMs = vm.currentPosition.collectAsStateWithLifecycle().value,
                onCoverColor = CoverColorCallback(onCoverColor, coverColorRawDelegate),
                onSongAction = onComments,
                onShowLyrics = { pagerScope.launch { scrollToSecondPage(pagerState) } },
                onPickBackground = { imagePicker.launch("image/*") },
                hasCustomBg = !playerBgDelegate.value.isNullOrBlank(),
            )
        }
    }
}
