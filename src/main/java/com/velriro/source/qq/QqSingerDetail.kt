/*
 * Holds only a singer name, the same single-field shape as QqSinger but used by a separate type.
 */
package com.velriro.source.qq

data class QqSingerDetail(val name: String = "")
