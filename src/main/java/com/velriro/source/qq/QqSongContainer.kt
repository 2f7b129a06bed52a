/*
 * Holds an optional list of QqSong entries, where a null list and an empty list remain distinct
 * states.
 */
package com.velriro.source.qq

data class QqSongContainer(val list: List<QqSong>? = null)
