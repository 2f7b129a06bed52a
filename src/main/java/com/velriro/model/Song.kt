/*
 * Song description shared by every source, serializable so it can be passed around whole.
 */
package com.velriro.model

import java.io.Serializable

data class Song(
    val source: MusicSourceType,
    val id: String,
    val title: String,
    val artist: String,
    val album: String = "",
    val coverUrl: String = "",
    val durationMs: Long = 0L,
    /** 直链，可为空。 */
    val playUrl: String? = null,
    /** 附加的键值信息。 */
    val extra: Map<String, String> = emptyMap()
) : Serializable {
    /**
     * The source prefix tells equal ids from different sources apart, e.g. NETEASE with id 42
     * gives "netease:42".
     */
    val mediaId: String get() = "${source.id}:$id"
}
