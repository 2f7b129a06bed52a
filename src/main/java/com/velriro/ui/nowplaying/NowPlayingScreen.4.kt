package com.velriro.ui.nowplaying

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velriro.model.LyricLine

private fun readSeeking(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun writeSeeking(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readProgress(state: MutableFloatState): Float = state.floatValue

private fun seekProgress(
    model: NowPlayingViewModel,
    durationMs: Long,
    fraction: Float,
) {
    // Example: fraction 0.5 of 200000 ms seeks to 100000.
    model.seek((durationMs * fraction).toLong())
}

@Composable
private fun LyricsPanel(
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
