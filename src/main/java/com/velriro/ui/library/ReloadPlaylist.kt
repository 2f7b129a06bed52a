package com.velriro.ui.library

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to PlaylistViewModel.reload.
internal class ReloadPlaylist(
    receiver: PlaylistViewModel,
) : FunctionReferenceImpl(0, receiver, PlaylistViewModel::class.java, "reload", "reload()V", 0), Function0<Unit> {
    /**
     * The stored receiver is always the PlaylistViewModel given to the constructor.
     */
    override operator fun invoke() {
        (this.receiver as PlaylistViewModel).reload()
    }
}
