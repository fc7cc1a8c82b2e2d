/*
 * Builds the account sheet's data from one parsed response: the account object goes to
 * Account.from, the names and pins arrays pass through objects() into their view parsers, and the
 * credits, endpoints and flags are read directly.
 */
package one.hns.browser.core.storage

import org.json.JSONException
import org.json.JSONObject

/** Everything behind the "Storage Account" sheet: account, names, pins, name
 *  credits, token/card flags, and the gateway and indexer endpoints. */
data class AccountView(
    val account: Account?,
    val names: List<NameView>,
    val pins: List<PinView>,
    val nameCredits: Int,
    val gateway: String?,
    val indexer: String?,
    val hasToken: Boolean,
    val hasCard: Boolean,
) {
    companion object {
        /**
         * When a key is absent, credits default to zero and both flags to false.
         */
        fun from(o: JSONObject): AccountView = AccountView(
            account = Account.from(o.optJSONObject("account")),
            names = o.optJSONArray("names").objects().map { NameView.from(it) },
            pins = o.optJSONArray("pins").objects().map { PinView.from(it) },
            nameCredits = o.optInt("nameCredits", 0),
            gateway = o.optStringOrNull("gateway"),
            indexer = o.optStringOrNull("indexer"),
            hasToken = o.optBoolean("hasToken", false),
            hasCard = o.optBoolean("hasCard", false),
        )

        /**
         * Throws JSONException when the text does not parse as a JSON object.
         */
        @Throws(JSONException::class)
        fun parse(text: String): AccountView = from(JSONObject(text))
    }
}
