package one.hns.browser.core.storage

import org.json.JSONObject

/** An open multi-file upload session; [id] names it in `/api/uploads/{id}`. */
data class UploadSession(
    val id: String,
) {
    companion object {
        fun from(o: JSONObject): UploadSession = UploadSession(id = o.optString("id", ""))
    }
}
