/*
 * Draws song list rows. Cover shows artwork or a placeholder. SongRow lays out the cover, the
 * title, artist and album lines and any trailing content on a glass surface. It then overlays tap
 * bands so that taps on the artist and album lines go to their own callbacks and do not trigger
 * the row's play click. The overlay positions its bands using the row's padding, the 52.dp cover
 * width and an assumed title height, so a change to the row layout must be copied into the overlay
 * padding.
 */
package com.velriro.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.velriro.model.Song
import com.velriro.ui.theme.GlassLevel
import com.velriro.ui.theme.UiTokens
import com.velriro.ui.theme.glassSurface
import com.velriro.ui.theme.pressable
import com.velriro.ui.theme.spec
import com.velriro.ui.theme.staggerEnter

/**
 * A blank url, empty or only whitespace, shows a surfaceVariant surface with a music note icon.
 * Any other url is loaded with Coil, crossfaded and cropped to fill. Both branches are clipped to
 * the same rounded shape, so the placeholder and the artwork share one outline.
 */
@Composable
fun Cover(url: String, modifier: Modifier = Modifier, cornerRadius: Dp = 14.dp) {
    val shape = RoundedCornerShape(cornerRadius)
    if (url.isBlank()) {
        Surface(
            modifier = modifier.clip(shape),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) { Icon(Icons.Rounded.MusicNote, null, modifier = Modifier.padding(12.dp)) }
    } else {
        // The context is read only in the image branch, where ImageRequest.Builder needs it.
        val ctx = LocalContext.current
        AsyncImage(
            model = ImageRequest.Builder(ctx).data(url).crossfade(true).build(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = modifier.clip(shape),
        )
    }
}

/**
 * The canonical tappable song row, drawn as a shared glass surface.
 *
 * The whole row plays [onClick]. When [onArtistClick] or [onAlbumClick] is
 * given, fixed-height tap bands are overlaid on the artist and album lines,
 * so a tap on either navigates instead of playing.
 *
 * [index] (0 = none) staggers the row's entrance by position. [trailing] is
 * appended after the text column, e.g. the player's now-playing indicator.
 */
@Composable
fun SongRow(
    song: Song,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    index: Int = 0,
    onArtistClick: (() -> Unit)? = null,
    onAlbumClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(UiTokens.radiusLarge)
    // Artist navigation depends only on whether the callback is present. The same flag colours the
    // artist line primary, so the colour shows that the line can be tapped.
    val canNavigate = onArtistClick != null
    // The album line appears only when it can be tapped, is not blank, and differs from the
    // artist. For example, an album and artist both named "X" show just the artist line.
    val showAlbum = onAlbumClick != null && song.album.isNotBlank() && song.album != song.artist
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = UiTokens.spaceL, vertical = 5.dp)
            .glassSurface(GlassLevel.ROW.spec(active = false), shape)
            .then(if (index > 0) Modifier.staggerEnter(index) else Modifier),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pressable(0.975f) { onClick() }
                .padding(horizontal = UiTokens.spaceM, vertical = UiTokens.spaceM),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This 52.dp size is the one the overlay's start padding adds in, so the two values
            // must change together.
            Cover(song.coverUrl, Modifier.size(52.dp))
            Spacer(Modifier.width(UiTokens.spaceM))
            // The weight lets the text column shrink so that trailing content keeps its own width.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = song.title,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                )
                if (song.artist.isNotBlank()) {
                    Text(
                        text = song.artist,
                        style = MaterialTheme.typography.bodyMedium,
                        color = if (canNavigate) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                if (showAlbum) {
                    Text(
                        text = song.album,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.75f),
                        maxLines = 1,
                    )
                }
            }
            // Trailing content is placed after the weighted column, inside the pressable row, so a
            // tap on it that it does not handle itself plays the song.
            trailing?.invoke()
        }

        // The overlay is declared after the Row so it draws on top. Its top padding skips the
        // row's padding plus 24.dp for the title line, and its start padding skips the cover and
        // both spacings.
        if (canNavigate || showAlbum) {
            // Tap bands for the artist and album lines, stacked as those lines are over the text
            // column.
            Column(
                modifier = Modifier
                    .matchParentSize()
                    .padding(
                        start = UiTokens.spaceM + 52.dp + UiTokens.spaceM,
                        top = UiTokens.spaceM + 24.dp,
                        end = UiTokens.spaceM,
                        bottom = UiTokens.spaceM / 2,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Bands stack in the same order as the text lines: artist first, then album.
                if (canNavigate) {
                    Spacer(
                        Modifier
                            .fillMaxWidth()
                            .height(SUBTITLE_ARTIST_HIT)
                            .clickable { onArtistClick?.invoke() },
                    )
                }
                if (showAlbum) {
                    Spacer(
                        Modifier
                            .fillMaxWidth()
                            .height(SUBTITLE_ALBUM_HIT)
                            .clickable { onAlbumClick?.invoke() },
                    )
                }
            }
        }
    }
}

// Fixed heights of the artist and album tap bands.
private val SUBTITLE_ARTIST_HIT = 20.dp
/**
 * The album band is 3.dp shorter than the artist band, in step with the smaller labelSmall style
 * of the album line.
 */
private val SUBTITLE_ALBUM_HIT = 17.dp
