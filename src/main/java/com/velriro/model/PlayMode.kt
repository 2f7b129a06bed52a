/*
 * Play modes, each carrying a display label.
 */
package com.velriro.model

/** 播放模式，next() 按顺序播放 → 随机播放 → 单曲循环轮换。 */
enum class PlayMode(val label: String) {
    SEQUENCE("顺序播放"),
    SHUFFLE("随机播放"),
    REPEAT_ONE("单曲循环");

    /**
     * The when is exhaustive, so a new entry will not compile until it gets a successor here.
     */
    fun next(): PlayMode = when (this) {
        SEQUENCE -> SHUFFLE
        SHUFFLE -> REPEAT_ONE
        REPEAT_ONE -> SEQUENCE
    }
}
