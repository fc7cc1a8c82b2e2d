package one.hns.browser.core.storage

import org.json.JSONArray
import org.json.JSONObject

/** The string at [key], or null when the key is absent or JSON null. */
fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key, "").takeIf { has(key) }

/** Every object in [this] array, in order. Null (an absent key) reads as empty. */
fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else List(length()) { optJSONObject(it) }.filterNotNull()

/** Every string in [this] array; null (an absent key) reads as empty. */
fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else List(length()) { if (isNull(it)) null else optString(it, null) }.filterNotNull()
