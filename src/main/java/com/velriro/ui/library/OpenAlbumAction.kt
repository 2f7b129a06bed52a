/*
 * Turns an album id into a click callback that passes it as a string.
 */
package com.velriro.ui.library

internal fun openAlbumAction(onOpenAlbum: (String) -> Unit, albumId: Long): () -> Unit =
    { onOpenAlbum(albumId.toString()) }
