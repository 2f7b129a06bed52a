package com.velriro.ui.theme

import android.graphics.RuntimeShader
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Per-owner cache of one [RuntimeShader] per key, so each shader source is
 * compiled once and reused.
 *
 * Not thread-safe — use one instance per Compose owner.
 */
class GlassShaders {
    /**
     * Entries are keyed only by key. A later obtain with the same key but different source returns
     * the first compiled shader.
     */
    private val cache = HashMap<String, RuntimeShader>(4)

    /** Returns the cached shader for [key], creating it from [source] on first use. */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    fun obtain(key: String, source: String): RuntimeShader =
        cache.getOrPut(key) { RuntimeShader(source) }
}
