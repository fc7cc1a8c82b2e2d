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
        fun from(o: JSONObject): PlansView = PlansView(
            plans = objects(o.optJSONArray("plans")).mapNotNull(PlanView::from),
            tld   = optStringOrNull(o, ""),
            cards = o.optBoolean("cards", false),
            mail  = o.optBoolean("mail", false),
        )
    }
}
