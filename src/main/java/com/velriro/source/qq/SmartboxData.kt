/*
 * Holds an optional SmartboxSong, null when built without one.
 */
package com.velriro.source.qq

data class SmartboxData(
    val song: SmartboxSong? = null,
)
