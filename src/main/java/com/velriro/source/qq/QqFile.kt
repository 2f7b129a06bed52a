/*
 * Immutable holder for one media_mid string, compared and copied by value.
 */
package com.velriro.source.qq

/**
 * The empty default lets QqFile() be built without arguments.
 */
data class QqFile(
    val media_mid: String = ""
)
