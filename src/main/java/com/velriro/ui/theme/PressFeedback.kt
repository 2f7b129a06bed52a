/*
 * Lists the press haptics pressable offers; NONE runs onClick without one.
 */
package com.velriro.ui.theme

enum class PressFeedback { CLICK, TAP, NONE }
