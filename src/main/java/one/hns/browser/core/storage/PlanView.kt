/*
 * Reads one plan from a JSON object; any absent or unconvertible field falls back to an empty
 * string, zero or false instead of throwing.
 */
package one.hns.browser.core.storage

import org.json.JSONObject

/** A purchasable plan as the name service describes it. */
data class PlanView(
    val id: String,
    val title: String,
    val priceCents: Long,
    val storageBytes: Long,
    val devices: Int,
    val publicPins: Boolean,
    val publicBytesPerMonth: Long,
    val freeName: Boolean = false,
) {
    companion object {
        /**
         * Null in gives null out, but any non-null object, even an empty one, gives a plan, so a
         * blank entry shows up as an empty id.
         */
        fun from(o: JSONObject?): PlanView? = o?.let {
            PlanView(
                id                  = it.optString(    "id", ""),
                title               = it.optString(    "title", ""),
                priceCents          = it.optLong(      "priceCents", 0L),
                storageBytes        = it.optLong(      "storageBytes", 0L),
                devices             = it.optInt(       "devices", 0),
                publicPins          = it.optBoolean(   "publicPins", false),
                publicBytesPerMonth = it.optLong(      "publicBytesPerMonth", 0L),
                freeName            = it.optBoolean(   "freeName", false),
            )
        }
    }
}
