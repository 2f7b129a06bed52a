/*
 * Records each cover color in the shared state, then reports it as an ARGB Long.
 */
package com.velriro.ui.nowplaying

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

internal class CoverColorCallback(private val onCoverColor: (Long) -> Unit, private val coverColorRaw: MutableState<Color>) : (Color) -> Unit {
    override fun invoke(color: Color) {
        coverColorRaw.value = color
        // Masking drops the sign extension, so opaque white (-1) becomes 4294967295.
        onCoverColor(color.toArgb().toLong() and 0xFFFFFFFF)
    }
}
