package com.velriro.ui.library

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to PlaylistViewModel.toggleSubscribed.
internal class TogglePlaylistSubscribed(
    receiver: PlaylistViewModel,
) : FunctionReferenceImpl(0, receiver, PlaylistViewModel::class.java, "toggleSubscribed", "toggleSubscribed()V", 0), Function0<Unit> {
    /**
     * Calls toggleSubscribed on the view model bound at construction.
     */
    override operator fun invoke() {
        (this.receiver as PlaylistViewModel).toggleSubscribed()
    }
}
