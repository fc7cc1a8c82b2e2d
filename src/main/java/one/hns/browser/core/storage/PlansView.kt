/*
 * Builds the plan list and its flags from the service's JSON answer.
 */
package one.hns.browser.core.storage

import org.json.JSONObject

/** The offered plans, with the flags that come alongside them. */
data class PlansView(
    val plans: List<PlanView>,
    val tld: String?,
    val cards: Boolean,
    val mail: Boolean,
) {
    companion object {
        /**
         * Null entries parse to null and mapNotNull drops them; missing flags read as false.
         */
        fun from(o: JSONObject): PlansView = PlansView(
            plans = o.optJSONArray("plans").objects().mapNotNull(PlanView::from),
            tld   = o.optStringOrNull("tld"),
            cards = o.optBoolean("cards", false),
            mail  = o.optBoolean("mail", false),
        )
    }
}
