package com.velriro

import com.velriro.model.Song

/** 每日推荐。 */
internal suspend fun DiagActivity.loadDailyRecommend(): List<Song> = neteaseSource.dailyRecommend()
