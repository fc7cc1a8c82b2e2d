package one.hns.browser.core.storage

import org.json.JSONObject

/** The acknowledgement of one file stored in an upload session; callers keep nothing from it. */
class UploadedFile private constructor() {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun from(o: JSONObject): UploadedFile = UploadedFile()
    }
}
