package com.velriro.source.netease

/**
 * Private, so only this file sees it; MAX_COMMENT_LEN stays public.
 */
private const val THREAD_PREFIX = "R_SO_4_"

/** 单条评论最大长度。 */
const val MAX_COMMENT_LEN = 1000
