package com.velriro.ui.search

/** 跨源同歌合并的源优先级序。 */
internal val SOURCE_ORDER = listOf("netease", "migu", "qianqian", "kuwo", "kugou", "qq", "bilibili")
