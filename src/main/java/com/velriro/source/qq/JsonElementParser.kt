/*
 * Yields the element as a JsonObject, or null for null or non-objects.
 */
package com.velriro.source.qq

import com.google.gson.JsonElement
import com.google.gson.JsonObject

object JsonElementParser {
    fun objOf(el: JsonElement?): JsonObject? = if (el != null && el.isJsonObject) el.asJsonObject else null
}
