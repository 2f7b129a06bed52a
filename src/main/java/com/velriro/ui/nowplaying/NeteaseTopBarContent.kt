/*
 * Shows the current song's title, artist and album in white, stacked and centred within 200dp.
 * Tapping the artist or album line passes the song to the matching callback. With no song, only a
 * zero-width spacer is drawn.
 */
package com.velriro.ui.nowplaying

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velriro.model.Song

@Composable
internal fun NeteaseTopBarContent(song: Song?, onArtist: (Song) -> Unit, onAlbum: (Song) -> Unit) {
    if (song != null) {
        // Ids are read as text from the song's extra map; a missing or non-numeric value parses to
        // null.
        val arId = song.extra["arId"]?.toLongOrNull()
        // Zero or negative ids count as absent, so an arId of "0" leaves the artist line dimmed
        // and not clickable.
        val hasArtistId = arId != null && arId > 0
        val alId = song.extra["alId"]?.toLongOrNull()
        // The album line also needs a non-blank album name; with alId "5" but a blank name, the
        // line is hidden.
        val hasAlbumId = alId != null && alId > 0 && song.album.isNotBlank()
        androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.widthIn(max = 200.dp), horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
            androidx.compose.material3.Text(text = song.title, color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Medium, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1)
            // The artist line is only clickable when the song carries a valid artist id
            androidx.compose.material3.Text(text = song.artist, color = androidx.compose.ui.graphics.Color.White.copy(alpha = if (hasArtistId) 0.92f else 0.65f), fontSize = 12.sp, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1, modifier = if (hasArtistId) Modifier.clickable { onArtist(song) } else Modifier)
            if (hasAlbumId) {
                androidx.compose.material3.Text(text = song.album, color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.6f), fontSize = 11.sp, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.clickable { onAlbum(song) })
            }
        }
    } else {
        Spacer(modifier = Modifier.width(0.dp))
    }
}
