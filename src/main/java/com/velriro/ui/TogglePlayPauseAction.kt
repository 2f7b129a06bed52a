package com.velriro.ui

internal class TogglePlayPauseAction(
    private val viewModel: MainViewModel,
) : () -> Unit {
    /**
     * Being a () -> Unit, this can be passed directly wherever a click callback is expected.
     */
    override fun invoke() {
        viewModel.togglePlayPause()
    }
}
