package com.velriro.ui.discover

// 点击榜单封面时，按 tile 打开对应歌单。
private class DiscoverPlaylistClick(
    private val onOpenPlaylist: (providerId: String, kindRef: String, title: String) -> Unit,
    private val tile: PlaylistTile,
) : () -> Unit {
    override fun invoke() {
        // Provider id is always "netease"; kindRef and title come from tile.
        onOpenPlaylist("netease", tile.kindRef, tile.name)
    }
}
