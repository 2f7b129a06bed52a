/*
 * Holds one optional URL string, which defaults to null when unset.
 */
package com.velriro.source.kuwo

data class KuwoUrlData(val url: String? = null)
