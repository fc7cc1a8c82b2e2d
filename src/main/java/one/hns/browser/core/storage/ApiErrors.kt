package one.hns.browser.core.storage

import org.json.JSONObject

/**
 * Reads error information out of API response bodies.
 */

object ApiErrors {

    /** The human message off a response body, or null: `error.details`,
     *  then `error.reason`, else the error rendered whole, else null. */
    fun message(body: String): String? {
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            // Not JSON at all: a proxy or edge error page. Still show the user something.
            return body.trim().takeIf { it.isNotEmpty() }
        }
        // A JSON body with no error key yields null, even when it carries other fields.
        val err = json.opt("error") ?: return null
        // An error object with neither details nor reason yields null. Any other error value is
        // shown as its text, unless it is JSON null.
        return if (err is JSONObject) {
            err.optString("details", "").takeIf { it.isNotEmpty() }
                ?: err.optString("reason", "").takeIf { it.isNotEmpty() }
        } else err.toString().takeIf { it.isNotEmpty() && it != "null" }
    }

    /** True when the body is JSON with `needs_confirm` set to true. */
    fun needsConfirm(body: String): Boolean = try {
        JSONObject(body).optBoolean("needs_confirm", false)
    } catch (e: Exception) {
        // A body that is not JSON never asks for confirmation.
        false
    }
}
