package com.velriro.ui.library

/**
 * The album id is passed on as a string, as the callback expects.
 */
internal fun openAlbumAction(onOpenAlbum: (String) -> Unit, alId: Long): () -> Unit =
    { onOpenAlbum(alId.toString()) }
