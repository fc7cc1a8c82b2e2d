package one.hns.browser.core.storage

import org.json.JSONObject

/** What an upload left behind: the immutable address of its bytes. */
data class UploadReceipt(
    val cid: String,
    val url: String?,
    val bytes: Long,
    /** The pin request, when the store returned one. */
    val request: PinRequest?,
    /** Media details, when the store returned them. */
    val media: JSONObject?,
    val notes: List<String>,
) {
    companion object {
        fun from(o: JSONObject): UploadReceipt = UploadReceipt(
            cid    = o.optString("cid", ""),
            url    = o.optStringOrNull("url"),
            bytes  = o.optLong("bytes", 0L),
            request = PinRequest.from(o.optJSONObject("request")),
            media  = o.optJSONObject("media"),
            notes  = o.optJSONArray("notes").strings(),
        )
    }
}
