/*
 * Pairs a group name with its list of playlist tiles.
 */
package com.velriro.ui.discover

data class ToplistGroup(val name: String, val tiles: List<PlaylistTile>)
