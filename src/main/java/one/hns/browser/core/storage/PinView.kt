package one.hns.browser.core.storage

import org.json.JSONObject

/** A pin with its byte [size]. [name] and [since] are null when absent.
 *  [readFromStorageThisMonth] is the number of bytes read from storage this month. */
data class PinView(
    val cid: String,
    val size: Long,
    val indexed: Boolean,
    val name: String?,
    val since: String?,
    val readFromStorageThisMonth: Long,
) {
    companion object {
        /**
         * An absent cid becomes an empty string, and absent sizes or byte counts become 0, so zero
         * also means unknown.
         */
        fun from(o: JSONObject): PinView = PinView(
            cid = o.optString("cid", ""),
            size = o.optLong("size", 0L),
            indexed = o.optBoolean("indexed", false),
            name = o.optStringOrNull("name"),
            since = o.optStringOrNull("since"),
            readFromStorageThisMonth = o.optLong("readFromStorageThisMonth", 0L),
        )
    }
}
