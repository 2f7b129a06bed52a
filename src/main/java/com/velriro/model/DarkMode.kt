package com.velriro.model

/**
 * Three theme choices; declaration order fixes each constant's ordinal: SYSTEM 0, LIGHT 1, DARK 2.
 */
enum class DarkMode {
    SYSTEM,
    LIGHT,
    DARK;
}
