package com.velriro.model

/**
 * Three corner styles, each a label and scale multiplier, rising from 0.55 to 1.45.
 */
enum class CornerStyle(val label: String, val scale: Float) {
    STANDARD("标准", 0.55f),
    LARGE("大圆角", 1.0f),
    ROUNDED("超大", 1.45f),
}
