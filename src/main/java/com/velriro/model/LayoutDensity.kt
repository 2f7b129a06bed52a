package com.velriro.model

/**
 * Three density levels, each a label and scale factor around NORMAL's 1.0 baseline.
 */
enum class LayoutDensity(val label: String, val scale: Float) {
    COMPACT("紧凑", 0.92f),
    NORMAL("标准", 1.0f),
    COMFORTABLE("宽松", 1.08f),
}
