package com.velriro.ui.theme

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Handle to a captured backdrop: a retained [layer] plus the `coordinates` of
 * that layer so drawers can map positions into it.
 */
@Stable
class GlassBackdrop internal constructor(
    internal val layer: GraphicsLayer,
) {
    /**
     * With neverEqualPolicy, every assignment notifies readers, even when the same coordinates
     * object is set again. The value is null until first set.
     */
    internal var coordinates: LayoutCoordinates? by mutableStateOf(null, neverEqualPolicy())
}
