/*
 * Search reply with a code, an optional message and optional data, all defaulted.
 */
package com.velriro.source.kuwo

data class KuwoSearchResponse(
    val code: Int = 0,
    val msg: String? = null,
    val data: KuwoSearchData? = null,
)
