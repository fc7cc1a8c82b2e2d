/*
 * Maps one JSON object onto an Account: plain fields are read directly, while the nested plan,
 * storage and public objects are each passed to their own type's parser.
 */
package one.hns.browser.core.storage

import org.json.JSONObject

/**
 * The signed-in account, read from the `account` object of an API response:
 * identity, plan, billing period, storage and public-namespace usage.
 */
data class Account(
    val id: String,
    val name: String?,
    val email: String?,
    val plan: PlanView?,
    val periodStart: String?,
    val periodEnd: String?,
    val storage: StorageUsage?,
    val `public`: PublicUsage?,
    val status: String?,
) {
    companion object {
        /**
         * A null input gives null rather than an empty account, and a missing id becomes the empty
         * string.
         */
        fun from(o: JSONObject?): Account? {
            if (o == null) return null
            return Account(
                id = o.optString("id", ""),
                name = o.optStringOrNull("name"),
                email = o.optStringOrNull("email"),
                plan = PlanView.from(o.optJSONObject("plan")),
                periodStart = o.optStringOrNull("periodStart"),
                periodEnd = o.optStringOrNull("periodEnd"),
                storage = StorageUsage.from(o.optJSONObject("storage")),
                `public` = PublicUsage.from(o.optJSONObject("public")),
                status = o.optStringOrNull("status"),
            )
        }
    }
}
