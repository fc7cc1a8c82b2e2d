/*
 * Reads public pin counts and this month's traffic totals from JSON, defaulting each missing
 * number to zero.
 */
package one.hns.browser.core.storage

import org.json.JSONObject

/** Public pins held and the traffic they caused this month. */
data class PublicUsage(
    val pins: Int,
    val bytes: Long,
    val servedThisMonth: Long,
    val readFromStorageThisMonth: Long,
) {
    companion object {
        /**
         * A null object yields null, so callers can tell unreported usage from a reported zero.
         */
        fun from(o: JSONObject?): PublicUsage? = o?.let {
            PublicUsage(
                pins                     = it.optInt(    "pins", 0),
                bytes                    = it.optLong(   "bytes", 0L),
                servedThisMonth          = it.optLong(   "servedThisMonth", 0L),
                readFromStorageThisMonth = it.optLong(   "readFromStorageThisMonth", 0L),
            )
        }
    }
}
