package com.velriro.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates

// Holds the latest LayoutCoordinates in a state with neverEqualPolicy: every assignment notifies its readers.
internal class PositionHolder {
    /**
     * Null until the first assignment, so readers must handle the unplaced case.
     */
    var value: LayoutCoordinates? by mutableStateOf(null, neverEqualPolicy())
}
