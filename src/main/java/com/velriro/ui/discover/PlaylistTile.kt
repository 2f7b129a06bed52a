package com.velriro.ui.discover

/** A square playlist-card candidate (toplist card or square playlist). */
data class PlaylistTile(
    val id: String,
    val name: String,
    val subtitle: String,
    val coverUrl: String,
    val kindRef: String,
)
