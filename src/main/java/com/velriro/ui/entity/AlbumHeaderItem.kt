/*
 * Builds two lazy-list rows for an album screen: a top bar with back, title and reload, and a
 * header with cover, name, artist, meta line, play button and description. Both read a
 * NeteaseAlbumFull detail that may be null, and each field falls back to blank text, a placeholder
 * colour or a default title. The header does not take songs from detail; it reads them from the
 * State on each composition. The song count and the play button therefore follow the view model's
 * state. Tapping play calls vm.playAll and then onOpenNowPlaying, in that order.
 */
package com.velriro.ui.entity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.velriro.source.netease.NeteaseAlbumFull
import com.velriro.ui.theme.UiTokens
import com.velriro.ui.theme.pressable

/**
 * 概述：Compose 相关文件，负责 界面展示。
 */
internal class AlbumTopBarItem(
    private val onBack: () -> Unit,
    private val detail: NeteaseAlbumFull?,
    private val vm: AlbumViewModel,
    private val albumId: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        run {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                androidx.compose.material3.IconButton(onClick = onBack) {
                    Text("<")
                }
                // The title is empty while detail is null. weight(1f) gives it whatever width the
                // two buttons leave, so a long name ellipsizes on one line and does not push the
                // buttons away.
                Text(
                    text = detail?.name ?: "",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Reload uses the albumId passed at construction, so it works even when detail is
                // null; force makes it fetch again although that id is already loaded.
                androidx.compose.material3.IconButton(onClick = { vm.load(albumId, force = true) }) {
                    Text("…")
                }
            }
        }
    }
}

/**
 * detail is a fixed value passed in at construction, while songs come through state. A new detail
 * needs a new instance, but song changes show up without one.
 */
internal class AlbumHeaderItem(
    private val detail: NeteaseAlbumFull?,
    private val onOpenArtist: (String, String) -> Unit,
    private val vm: AlbumViewModel,
    private val onOpenNowPlaying: () -> Unit,
    private val state: State<AlbumUiState>,
) {
    /**
     * The getter reads state.value on every access instead of caching it. Reads made during
     * composition subscribe to the State, so the header recomposes when the song list changes.
     */
    private val albumState: AlbumUiState
        get() = state.value

    /**
     * invoke is a member extension on LazyItemScope and is not marked operator. A caller therefore
     * needs both an AlbumHeaderItem and the item scope as receivers, and header() call syntax does
     * not resolve to it.
     */
    @Composable
    fun LazyItemScope.invoke() {
        Column(
            modifier =
                Modifier
                    .padding(horizontal = UiTokens.SpaceL, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null detail or a null URL becomes "". The 120dp box then shows only its
                // surfaceVariant background as a placeholder.
                val coverUrl = detail?.coverUrl.orEmpty()
                Box(
                    modifier =
                        Modifier
                            .size(120.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (coverUrl.isNotBlank()) {
                        // Crop fills the square box and cuts off whatever overflows, whatever the
                        // aspect ratio of the source image.
                        AsyncImage(
                            model = coverUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }

                Spacer(modifier = Modifier.width(UiTokens.SpaceM))

                Column(modifier = Modifier.weight(1f)) {
                    // When detail is null or the name is blank, the heading falls back to "专辑".
                    val name = detail?.name.orEmpty()
                    Text(
                        text = name.ifBlank { "专辑" },
                        style = MaterialTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )

                    val artistName = detail?.artistName.orEmpty()
                    // The artist line appears only when there is a non-blank artist name.
                    if (artistName.isNotBlank()) {
                        // A missing id becomes 0. Only a positive id makes the name clickable and
                        // colours it primary; the id is passed to onOpenArtist as a string along
                        // with the name. For 0 or a negative id the text is plain and
                        // onSurfaceVariant.
                        val artistId = detail?.artistId ?: 0L
                        Text(
                            text = artistName,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (artistId > 0L) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier =
                                if (artistId > 0L) {
                                    Modifier.clickable { onOpenArtist(artistId.toString(), artistName) }
                                } else {
                                    Modifier
                                },
                        )
                    }

                    Spacer(modifier = Modifier.height(4.dp))
                    // Song count and release year, skipping whichever is missing
                    val count = albumState.songs.size
                    // publishTime is passed to simpleYear only when it is positive. A null or
                    // non-positive time gives an empty year.
                    val year = (detail?.publishTime ?: 0L).takeIf { it > 0 }?.let { simpleYear(it) }.orEmpty()
                    // Blank parts are dropped before joining. With 12 songs and year text Y the
                    // line reads "12 首 · Y"; with no songs it reads just Y; with neither the Text
                    // is empty but still laid out.
                    val meta = listOf(
                        if (count > 0) "$count 首" else "",
                        year,
                    ).filter { it.isNotBlank() }.joinToString(" · ")
                    Text(
                        text = meta,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    // The play button exists only when the song list is non-empty, so an album
                    // that is loading or empty shows no button.
                    val hasSongs = albumState.songs.isNotEmpty()
                    if (hasSongs) {
                        // RoundedCornerShape(50) is a percentage, so the corners are half the
                        // height and the button is pill-shaped.
                        Surface(
                            modifier =
                                Modifier.pressable(0.95f) {
                                    // The view model's playAll runs before onOpenNowPlaying is
                                    // invoked.
                                    vm.playAll()
                                    onOpenNowPlaying()
                                },
                            shape = RoundedCornerShape(50),
                            color = MaterialTheme.colorScheme.primary,
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(horizontal = UiTokens.SpaceM, vertical = 10.dp),
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.PlayArrow,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.onPrimary,
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    text = "播放",
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }

            // The description sits below the cover row and appears only when it is not blank.
            val description = detail?.description.orEmpty()
            if (description.isNotBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                // take(400) shows at most the first 400 characters. A shorter description is shown
                // whole.
                Text(
                    text = description.take(400),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
