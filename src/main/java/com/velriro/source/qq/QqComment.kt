package com.velriro.source.qq

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** 抽成便捷扩展: 类型安全地从 JsonObject 取子对象/数组 */
internal fun JsonObject.obj(key: String): JsonObject? = JsonElementParser.objOf(get(key))
/**
 * Non-array values, including JSON null, yield null instead of throwing.
 */
internal fun JsonObject.arr(key: String): JsonArray? = get(key)?.let { if (it.isJsonArray) it.asJsonArray else null }

/**
 * Objects, arrays and JSON null give null; only primitives are read.
 */
private fun JsonElement.stringOf(): String? =
    if (isJsonPrimitive) runCatching { asString }.getOrNull() else null

/**
 * Keys are tried in order; the first readable string wins.
 */
private fun JsonObject.stringOf(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { k ->
        get(k)?.let { e -> if (e.isJsonPrimitive) runCatching { e.asString }.getOrNull() else null }
    }

/**
 * Values that fail asInt, such as non-numeric text, are skipped and the next key tried.
 */
internal fun JsonObject.intOf(vararg keys: String): Int? =
    keys.firstNotNullOfOrNull { k ->
        get(k)?.let { e -> if (e.isJsonPrimitive) runCatching { e.asInt }.getOrNull() else null }
    }

/**
 * Same key fallback as intOf, but reads a Long.
 */
internal fun JsonObject.longOf(vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { k ->
        get(k)?.let { e -> if (e.isJsonPrimitive) runCatching { e.asLong }.getOrNull() else null }
    }
