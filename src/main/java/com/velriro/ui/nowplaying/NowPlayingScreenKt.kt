package com.velriro.ui.nowplaying

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velriro.model.Song

/**
 * Header for the now-playing screen: back button, centred song title and artist, and a menu
 * button. With a null song it shows placeholders and every song callback does nothing.
 */
@Composable
private fun NeteaseTopBar(
    song: Song?,
    onBack: () -> Unit,
    onFavorite: (Song) -> Unit,
    onTitleClick: (Song) -> Unit = {},
    onTitleLongClick: (Song) -> Unit = {}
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
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = song?.title ?: "暂无歌曲",
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.combinedClickable(
                        onClick = { song?.let(onTitleClick) },
                        onLongClick = { song?.let(onTitleLongClick) }
                    )
                )
                Text(
                    text = song?.artist ?: "-",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.5f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.combinedClickable(
                        onClick = { song?.let(onTitleClick) },
                        onLongClick = { song?.let(onTitleLongClick) }
                    )
                )
            }
        }
        Spacer(Modifier.weight(1f))
        // Keeps the same click lambda until the song or callback changes.
        val onFavoritePress = remember(song, onFavorite) {
            { if (song != null) onFavorite(song) }
        }
        PressIconButton(onClick = onFavoritePress) {
            Icon(Icons.Filled.MoreVert,contentDescription = "" , tint = Color.White)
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
