/*
 * Rebuilds the comments screen's arguments from saved navigation state, reading the keys named in
 * the COMMENTS route and using an empty string for any key that is missing.
 */
package com.velriro.ui.comments

import androidx.lifecycle.SavedStateHandle

data class CommentsArgs(
    val songId: String,
    val sourceId: String,
    val title: String,
    val artist: String,
) {
    companion object {
        fun from(savedStateHandle: SavedStateHandle): CommentsArgs {
            return CommentsArgs(
                songId = savedStateHandle["songId"] ?: "",
                sourceId = savedStateHandle["sourceId"] ?: "",
                title = savedStateHandle["title"] ?: "",
                artist = savedStateHandle["artist"] ?: "",
            )
        }
    }
}
