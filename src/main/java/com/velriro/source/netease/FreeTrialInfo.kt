/*
 * Holds start and end Long values, both defaulting to zero when omitted.
 */
package com.velriro.source.netease

import androidx.annotation.Keep

@Keep
data class FreeTrialInfo(
    val start: Long = 0,
    val end: Long = 0,
)
