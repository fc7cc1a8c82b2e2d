package one.hns.browser.core.storage

import org.json.JSONObject

/**
 * A name with its [label], optional owner [npub], whether it is [deliverable],
 * and the [cid] or [url] it points to, if any.
 */
data class NameView(
    val name: String,
    val label: String,
    val npub: String?,
    val deliverable: Boolean,
    val cid: String?,
    val url: String?,
) {
    companion object {
        /**
         * A missing name or label becomes an empty string, and a missing deliverable flag counts
         * as false.
         */
        fun from(o: JSONObject) = NameView(
            name = o.optString("name", ""),
            label = o.optString("label", ""),
            npub = o.optStringOrNull("npub"),
            deliverable = o.optBoolean("deliverable", false),
            cid = o.optStringOrNull("cid"),
            url = o.optStringOrNull("url"),
        )
    }
}
