package one.hns.browser.core.storage

import org.json.JSONObject

/** What a user has stored and how many devices they can still add. */
data class StorageUsage(
    val usedBytes: Long,
    val devicesLeft: Int,
) {
    companion object {
        fun from(o: JSONObject?): StorageUsage? = o?.let {
            StorageUsage(
                usedBytes   = it.optLong(    "usedBytes", 0L),
                devicesLeft = it.optInt(     "devicesLeft", 0),
            )
        }
    }
}
