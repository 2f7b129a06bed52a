package com.velriro.ui.settings

/**
 * Private, so only code in this file can use it.
 */
private enum class CropTarget { LIBRARY, PLAYER }
