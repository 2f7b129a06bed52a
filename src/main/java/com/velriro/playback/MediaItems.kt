package com.velriro.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.velriro.model.Song

/**
 * The queue item of [song]: its mediaId is [Song.mediaId] and its URI [url]; a null [url] marks an item still
 * to resolve. Title, artist, album and cover feed the media session and its notification.
 */
fun toMediaItem(song: Song, url: String?): MediaItem = MediaItem.Builder()
    .setMediaId(song.mediaId)
    .setUri(url)
    .setMediaMetadata(
        MediaMetadata.Builder()
            .setTitle(song.title)
            .setArtist(song.artist)
            .setAlbumTitle(song.album)
            .setArtworkUri(song.coverUrl.takeIf { it.isNotBlank() }?.let(Uri::parse))
            .build()
    )
    .build()
