package com.velriro

import com.velriro.model.Song

/** 我喜欢的音乐。 */
internal suspend fun DiagActivity.loadLikedSongs(): List<Song> = neteaseSource.likedSongs()
