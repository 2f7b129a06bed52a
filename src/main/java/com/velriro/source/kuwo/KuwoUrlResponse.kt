/*
 * Pairs a numeric code, defaulting to zero, with optional URL data.
 */
package com.velriro.source.kuwo

data class KuwoUrlResponse(
    val code: Int = 0,
    val data: KuwoUrlData? = null
)
