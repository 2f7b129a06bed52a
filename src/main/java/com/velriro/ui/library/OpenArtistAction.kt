/*
 * Turns an artist id into a click callback that passes it as a string.
 */
package com.velriro.ui.library

internal fun openArtistAction(onOpenArtist: (String) -> Unit, artistId: Long): () -> Unit =
    { onOpenArtist(artistId.toString()) }
