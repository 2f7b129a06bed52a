/*
 * Search item wrapper whose song defaults to null when none is given.
 */
package com.velriro.source.netease

data class SearchBaseInfo(
    val simpleSongData: NeteaseSong? = null,
)
