/*
 * Renders one fixed-width song card for a lazy horizontal list. The list calls invoke with an item
 * index; the card takes its song from items and builds a tap handler that passes that song
 * together with the songs list to onPlay. The card is a rounded surface with a tinted border at
 * 35% alpha, showing a square cover, then the title and artist on single lines.
 */
package com.velriro.ui.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velriro.model.Song
import com.velriro.ui.components.Cover
import com.velriro.ui.theme.UiTokens
import com.velriro.ui.theme.pressable

/** One card of the horizontal song strip; tapping it plays the song within the whole strip. */
internal class SongStripItem(
    val items: List<Song>,
    val tint: Color,
    val onPlay: (Song, List<Song>) -> Unit,
    val songs: List<Song>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must stay below items.size, or this lookup throws IndexOutOfBoundsException.
        val song = items[index]
        // Keyed on onPlay, song and songs, so the same click lambda is reused across
        // recompositions and rebuilt only when one of them changes.
        val play = remember(onPlay, song, songs) { { onPlay(song, songs) } }
        // Clip comes before background so the fill follows the rounded corners, and pressable sits
        // before padding so the whole 140dp card, padding included, takes the tap.
        Column(
            modifier = Modifier
                .width(140.dp)
                .clip(RoundedCornerShape(UiTokens.radiusLarge))
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, tint.copy(alpha = 0.35f), RoundedCornerShape(UiTokens.radiusLarge))
                .pressable(pressScale = 0.95f, onClick = play)
                .padding(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Fills the width left after 10dp padding on each side, so the cover is a 120dp
            // square.
            Cover(song.coverUrl, Modifier.fillMaxWidth().aspectRatio(1f), cornerRadius = 10.dp)
            Spacer(Modifier.height(8.dp))
            // Title and artist are each cut to one line with an ellipsis, so long text cannot make
            // the card taller.
            Text(song.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(song.artist, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
