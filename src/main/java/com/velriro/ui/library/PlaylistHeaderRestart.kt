package com.velriro.ui.library

import androidx.compose.runtime.Composable

// Composes PlaylistHeader again with the arguments it was last called with.
internal class PlaylistHeaderRestart(
    private val title: String,
    private val subtitle: String,
    private val creatorName: String,
    private val size: Int,
    private val playCount: Long,
    private val subscribedCount: Long,
    private val isNetease: Boolean,
    private val subscribed: Boolean,
    private val subscribing: Boolean,
    private val onSubscribe: () -> Unit,
    private val onPlayAll: () -> Unit,
) {

    /**
     * Arguments are passed by position, so their order must match PlaylistHeader's parameters.
     * Reordering fields could silently swap same-typed values, such as the three strings or the
     * two Long counts.
     */
    @Composable
    operator fun invoke() {
        PlaylistHeader(
            title,
            subtitle,
            creatorName,
            size,
            playCount,
            subscribedCount,
            isNetease,
            subscribed,
            subscribing,
            onSubscribe,
            onPlayAll,
        )
    }
}
