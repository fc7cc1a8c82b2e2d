/*
 * Builds a MediaLink from a JSON object through the optStringOrNull helper for the optional links
 * and snippet.
 */
package one.hns.browser.core.storage

import org.json.JSONObject

/** A media item (kind, path, name, media links and size). */
data class MediaLink(
    val kind: String,
    val path: String,
    val name: String,
    val watch: String?,
    val embed: String?,
    val file: String?,
    val width: Int,
    val height: Int,
    val snippet: String?,
) {
    companion object {
        /**
         * A missing kind, path or name becomes an empty string, and a missing width or height
         * becomes 0, so none of these is ever null.
         */
        fun from(o: JSONObject) = MediaLink(
            kind = o.optString("kind", ""),
            path = o.optString("path", ""),
            name = o.optString("name", ""),
            watch = o.optStringOrNull("watch"),
            embed = o.optStringOrNull("embed"),
            file = o.optStringOrNull("file"),
            width = o.optInt("width", 0),
            height = o.optInt("height", 0),
            snippet = o.optStringOrNull("snippet"),
        )
    }
}
