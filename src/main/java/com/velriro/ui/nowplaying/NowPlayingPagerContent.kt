/*
 * Renders one page of the now-playing pager from state holders handed in at construction, and
 * invoke is called once per page with that page's index. With no current song every page shows the
 * same placeholder. Otherwise page 1 is the lyrics panel and all other pages show the disc.
 * Tapping the lyrics scrolls back to the first page, and the disc's lyrics action scrolls to the
 * second page; both scrolls are launched in the supplied coroutine scope rather than run inline.
 */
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
 * Most inputs arrive as State objects rather than plain values, so reading them inside invoke
 * makes each page recompose when they change.
 */
internal class NowPlayingPagerContent(
    private val vm: NowPlayingViewModel,
    private val pagerScope: CoroutineScope,
    private val pagerState: PagerState,
    private val onCoverColor: (Long) -> Unit,
    private val onComments: (Song) -> Unit,
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val songState: State<Song?>,
    private val coverColorState: State<Color>,
    private val showTranslationState: State<Boolean>,
    private val isPlayingState: State<Boolean>,
    private val coverColorRawState: MutableState<Color>,
    private val playerBgState: State<String?>,
) {
    // Page 1 shows the lyrics, every other page the disc.
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        // The delegated read subscribes this page to song changes, so it switches between the
        // placeholder and the real content without being rebuilt.
        val song by songState
        // This null check is what makes the non-null assertion on songState in the disc branch
        // hold.
        if (song == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The placeholder text is 70% white, centred in the full page.
                Text("暂无播放", color = Color.White.copy(alpha = 0.7f))
            }
        } else if (page == 1) {
            // Lyric lines and translation come straight from the view model's lyrics, while colour
            // and the translation toggle come from the passed states.
            LyricsPanel(
                model = vm,
                lines = vm.lyrics.lines,
                coverColor = coverColorState.value,
                showTranslation = showTranslationState.value,
                translation = vm.lyrics.translation,
                onClick = { pagerScope.launch { scrollToFirstPage(pagerState) } },
            )
        } else {
            // The disc's "more" badge follows the playback position (see MoreIconContent).
            DiscPage(
                model = vm,
                song = songState.value!!,
                isPlaying = isPlayingState.value,
                positionMs = vm.currentPosition.collectAsStateWithLifecycle().value,
                onCoverColor = CoverColorCallback(onCoverColor, coverColorRawState),
                onComments = onComments,
                onShowLyrics = { pagerScope.launch { scrollToSecondPage(pagerState) } },
                onPickBackground = { imagePicker.launch("image/*") },
                hasCustomBg = !playerBgState.value.isNullOrBlank(),
            )
        }
    }
}
