/*
 * Wraps one required Long id; @Keep protects the class from shrinking and renaming.
 */
package com.velriro.source.netease

import androidx.annotation.Keep

@Keep
data class LoginAccount(
    val id: Long,
)
