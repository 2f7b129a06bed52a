package com.velriro

import com.velriro.model.Song

/** 私人 FM。 */
internal suspend fun DiagActivity.loadPersonalFm(): List<Song> = neteaseSource.personalFm()
