package com.fenriren.zyon.models

import com.google.gson.JsonElement

// The portal sends the same field as a string, a number or null; these read it as plain text or a
// number. A JSON string gives its text without quotes, a number its digits, null or absence null.
internal fun JsonElement?.textOrNull(): String? = when {
    this == null || isJsonNull -> null
    isJsonPrimitive -> asString
    else -> toString()
}

internal fun JsonElement?.longOrNull(): Long? {
    val text = textOrNull()?.trim() ?: return null
    return text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong()
}

// A JSON array of ids ([1, "2"]) as numbers; entries that are not numbers are left out.
internal fun JsonElement?.numberListOrNull(): List<Number>? {
    if (this == null || !isJsonArray) return null
    return asJsonArray.mapNotNull { it.longOrNull() }
}
