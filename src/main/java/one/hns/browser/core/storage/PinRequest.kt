package one.hns.browser.core.storage

import org.json.JSONObject

/** A pin request with its status, creation time and reason from its info. */
data class PinRequest(
    val requestId: String?,
    val status: String?,
    val created: String?,
    val reason: String?,
) {
    companion object {
        fun from(o: JSONObject?): PinRequest? {
            // A null object gives a null request, not an empty one.
            if (o == null) return null
            // The id comes from the lowercase "requestid" key, and the reason is nested under
            // "info".
            return PinRequest(
                requestId = o.optStringOrNull("requestid"),
                status = o.optStringOrNull("status"),
                created = o.optStringOrNull("created"),
                reason = o.optJSONObject("info")?.optStringOrNull("reason"),
            )
        }
    }
}
