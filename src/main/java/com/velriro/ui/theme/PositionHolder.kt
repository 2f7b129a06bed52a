package com.velriro.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.LayoutCoordinates

// Guarda o LayoutCoordinates mais recente num state com neverEqualPolicy: toda atribuição notifica quem lê.
internal class PositionHolder {
    /**
     * Null until the first assignment, so readers must handle the unplaced case.
     */
    var value: LayoutCoordinates? by mutableStateOf(null, neverEqualPolicy())
}
