/*
 * Turns an identity and a did into one signed POST and a parsed answer. bind requires a receipt,
 * decodes the hex secret key, canonicalises the did and signs a receipt over it at the clock's
 * time. It then builds the JSON body and signs the Authorization header over those bytes before
 * sending.
 */
package one.hns.browser.core.social

import one.hns.browser.core.crypto.Hex
import one.hns.browser.core.identity.HttpTransport
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.identity.Nip98
import org.json.JSONObject
import java.security.SecureRandom

/**
 * Registers an identity's atproto did with the naming registry in a single POST,
 * authorised under NIP-98 with the identity's key and carrying a receipt that
 * the same key signs over the did.
 */
class AtprotoBinder(
    private val transport: HttpTransport,
    private val base: String = "https://app.service.example",
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    private val random: SecureRandom = SecureRandom(),
) {
    // Fields the registry leaves out fall back to the sent name and did; discoverable and state
    // stay null when absent.
    data class Bound(
        val name: String,
        val did: String,
        val discoverable: Boolean?,
        val state: String?,
    )

    fun bind(identity: IdentityStore.Identity, did: String, pds: String? = null): Bound {
        /**
         * An identity without a receipt is rejected before any key decoding or network call.
         */
        if (identity.receipt == null) {
            throw IllegalArgumentException("no claimed identity for ${identity.name}")
        }
        val key = Hex.decode(identity.secretKey)
        val canonicalDid = AtprotoReceipt.canonicalDid(did)
        // The receipt signs this timestamp, which is also sent with the binding.
        val nowUnix = clock()
        val (_, sig) = AtprotoReceipt.sign(identity.name, identity.epoch, key, canonicalDid, nowUnix, random)
        val payload = JSONObject()
            .put("name", identity.name)
            .put("did", canonicalDid)
            .put("receipt_created_at", nowUnix)
            .put("receipt_sig", sig)
        if (pds != null) payload.put("pds", pds)
        /**
         * The Authorization header is computed over these exact bytes, so the body must not be
         * reserialised afterwards.
         */
        val body = payload.toString().toByteArray(Charsets.UTF_8)
        val url = "$base/api/identity/atproto"
        val headers = linkedMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json",
            "User-Agent" to "wildroot-android",
            "Authorization" to Nip98.authorizationHeader(key, url, "POST", body, clock, random),
        )
        val resp = transport.request("POST", url, headers, body)
        /**
         * A non-JSON body becomes an empty object, so the status check below still decides the
         * outcome.
         */
        val json = try { JSONObject(resp.body.toString(Charsets.UTF_8)) } catch (_: Exception) { JSONObject() }
        /**
         * Only 200 and 201 succeed, and an "error" key fails even those; a bare 500 throws
         * "registry answered 500".
         */
        if ((resp.status != 200 && resp.status != 201) || json.has("error")) {
            throw IllegalStateException(json.optString("error", "").ifEmpty { "registry answered ${resp.status}" })
        }
        return Bound(
            name = json.optString("name", identity.name),
            did = json.optString("did", canonicalDid),
            discoverable = if (json.has("discoverable") && !json.isNull("discoverable")) json.optBoolean("discoverable") else null,
            state = json.optString("state", "").ifEmpty { null },
        )
    }
}
