/*
 * Wraps the identity registry's HTTP API: each public method builds a path with an encoded query
 * or a JSON body, signs it with a NIP-98 Authorization header when the endpoint needs the caller's
 * key, and sends it through `transport` against `base`. `call` turns any non-2xx status into
 * `RegistryException`, while `rawGet` returns the status and body for the caller to judge. Replies
 * are parsed leniently into the nested value types: absent fields become null, an empty collection
 * or a fallback value. `clock` supplies the seconds timestamp that goes into each signed header.
 */
package one.hns.browser.core.identity

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Client for the identity registry API. A non-2xx answer is thrown as
 *  [RegistryException]. */
class RegistryClient(
    private val base: String = DEFAULT_BASE,
    private val transport: HttpTransport,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    companion object {
        const val DEFAULT_BASE = "https://app.registry.example"
        const val USER_AGENT = "wildroot-android"
    }

    // ---------------- read paths (unsigned) ----------------

    /** Which labels are available under which TLDs. Unsigned. */
    fun available(
        label: String? = null,
        tld: String? = null,
        pubkeyHint: String? = null,
    ): Availability {
        // Only non-null arguments become parameters. The label is trimmed and lowercased before
        // encoding, so " Alice " is sent as label=alice, while the tld and pubkey hint are sent as
        // given.
        val q = mutableListOf<String>()
        if (label != null) q += "label=${enc(label.trim().lowercase())}"
        if (tld != null) q += "tld=${enc(tld)}"
        if (pubkeyHint != null) q += "pubkey=${enc(pubkeyHint)}"
        // With no parameters the bare path is requested, with no trailing "?".
        val path = "/api/identity/available" + if (q.isEmpty()) "" else "?" + q.joinToString("&")
        val j = get(path)
        // A reply without a "tlds" array yields an empty list, not an error.
        val tlds = j.optJSONArray("tlds")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        // optString gives "" for a missing key, and ifEmpty maps that to null. `available` is read
        // only when the key exists, so an absent flag stays null instead of false.
        return Availability(
            tlds = tlds,
            defaultTld = j.optString("default_tld").ifEmpty { null },
            label = j.optString("label").ifEmpty { null },
            tld = j.optString("tld").ifEmpty { null },
            fqdn = j.optString("fqdn").ifEmpty { null },
            available = if (j.has("available")) j.getBoolean("available") else null,
            reason = j.optString("reason").ifEmpty { null },
        )
    }

    // ---------------- claim ----------------

    /** Claims the identity's name, signed with NIP-98.
     *  Body `{name, pubkey, epoch, receipt, keys?, voucher?}`. */
    fun claim(identity: IdentityStore.Identity, voucher: String? = null): NameInfo {
        // Fails with IllegalArgumentException before any network traffic if the identity has no
        // receipt.
        val receipt = requireNotNull(identity.receipt) { "claim needs a signed receipt" }
        val body = JSONObject().apply {
            put("name", identity.name)
            put("pubkey", identity.publicKey)
            put("epoch", identity.epoch)
            put("receipt", JSONObject().put("created_at", receipt.createdAt).put("sig", receipt.sig))
            // "keys" is added only when the identity has bindings, and a "nostr" entry also gets
            // an empty "relays" array.
            if (identity.keys.isNotEmpty()) {
                put("keys", JSONObject().apply {
                    identity.keys.forEach { (svc, b) ->
                        val k = JSONObject().put("pubkey", b.publicKey)
                        if (svc == "nostr") k.put("relays", JSONArray())
                        put(svc, k)
                    }
                })
            }
            if (voucher != null) put("voucher", voucher)
        }
        // The body is serialized once, and the same bytes go to both signing and sending, so
        // anything the header derives from the body matches what is actually sent.
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        // The secret key is held as a hex string and decoded by `hex` for signing.
        val auth = signed(hex(identity.secretKey), "POST", "/api/identity/claim", bytes)
        val j = call("POST", "/api/identity/claim", bytes, auth)
        // If the reply omits name or pubkey, the identity's own values are used.
        return nameInfo(j, identity.name, identity.publicKey)
    }

    // ---------------- signed read paths (NIP-98) ----------------

    /** The names bound to this key. */
    fun names(secret: ByteArray): List<NameInfo> {
        val j = get("/api/identity/names", signed(secret, "GET", "/api/identity/names", null))
        val pubkey = j.optString("pubkey").ifEmpty { "" }
        // A reply without "names" gives an empty list. Each entry with no pubkey of its own takes
        // the top-level one, or "" if that is absent too.
        val arr = j.optJSONArray("names") ?: return emptyList()
        return (0 until arr.length()).map { nameInfo(arr.getJSONObject(it), fallbackName = "", fallbackPub = pubkey) }
    }

    /** The signed credential for one service `kind`; returns the raw status and body. */
    fun credential(secret: ByteArray, kind: String): Raw {
        // The encoded query is part of the signed path, so the signed URL is exactly the URL
        // requested.
        val path = "/api/identity/credential?kind=${enc(kind)}"
        // `rawGet` does not throw on error statuses, so callers must check `Raw.status`
        // themselves.
        return rawGet(path, signed(secret, "GET", path, null))
    }

    /** The mail credential; returns the raw status and body. */
    fun mailCredential(secret: ByteArray): Raw {
        val path = "/api/identity/mail/credential"
        return rawGet(path, signed(secret, "GET", path, null))
    }

    // ---------------- lookup (unsigned) ----------------

    /** Looks up the bindings of a batch of 1..50 pubkeys. */
    fun lookup(pubkeys: List<String>): List<Binding> {
        // Throws IllegalArgumentException for an empty list or more than 50 keys.
        require(pubkeys.size in 1..50)
        val body = JSONObject().put("pubkeys", JSONArray(pubkeys)).toString()
        val j = call("POST", "/api/identity/lookup", body.toByteArray(Charsets.UTF_8), auth = null)
        val arr = j.optJSONArray("bindings") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val b = arr.getJSONObject(i)
            // A binding without "name" makes getString throw. A missing pubkey becomes "" and a
            // missing epoch becomes 1.
            Binding(
                name = b.getString("name"),
                pubkey = b.optString("pubkey"),
                epoch = b.optInt("epoch", 1),
                receipt = b.optJSONObject("receipt")?.let(::receiptOf),
            )
        }
    }

    private fun receiptOf(r: JSONObject): IdentityStore.Receipt? {
        // Accepts "created_at" or "createdAt" and prefers the snake_case key when both are
        // present. A missing value reads as 0.
        val created = if (r.has("created_at")) r.optLong("created_at") else r.optLong("createdAt")
        val sig = r.optString("sig")
        // A receipt is kept only with a positive timestamp and a non-empty signature; otherwise
        // the field is null.
        return if (created > 0 && sig.isNotEmpty()) IdentityStore.Receipt(created, sig) else null
    }

    /** Parses a name entry; `keys` values may be a bare pubkey string or an object with `pubkey`. */
    private fun nameInfo(j: JSONObject, fallbackName: String, fallbackPub: String): NameInfo {
        // `addresses` is null when the object is absent. "native" falls back to `fallbackName`,
        // and absent aliases give an empty list.
        val addresses = j.optJSONObject("addresses")?.let { a ->
            val aliases = a.optJSONArray("public_aliases")
                ?.let { arr -> (0 until arr.length()).map { arr.getString(it) } }.orEmpty()
            IdentityStore.Addresses(
                a.optString("native", fallbackName),
                a.optString("public_url").ifEmpty { null },
                aliases,
                a.optString("email").ifEmpty { null },
            )
        }
        val mail = j.optJSONObject("mail")
        val keys = linkedMapOf<String, String>()
        j.optJSONObject("keys")?.let { k ->
            for (svc in k.keys()) {
                // A value that is neither a string nor an object is ignored, as is an object
                // without a pubkey. The linked map keeps the reply's key order.
                when (val v = k.opt(svc)) {
                    is String -> keys[svc] = v
                    is JSONObject -> v.optString("pubkey").ifEmpty { null }?.let { keys[svc] = it }
                }
            }
        }
        // The isNull check turns an explicit JSON null for "expires_at" into null, which optString
        // alone could render as text. `discoverable` stays null when the key is absent.
        return NameInfo(
            name = j.optString("name", fallbackName),
            pubkey = j.optString("pubkey", fallbackPub),
            epoch = j.optInt("epoch", 1),
            receipt = j.optJSONObject("receipt")?.let(::receiptOf),
            state = j.optString("state").ifEmpty { null },
            expiresAt = if (j.isNull("expires_at")) null else j.optString("expires_at").ifEmpty { null },
            addresses = addresses,
            mailAddress = mail?.optString("address")?.ifEmpty { null },
            mailStatus = mail?.optString("status")?.ifEmpty { null },
            keysAccepted = keys,
            discoverable = if (j.has("discoverable")) j.optBoolean("discoverable") else null,
        )
    }

    // ---------------- plumbing ----------------

    data class Raw(val status: Int, val body: JSONObject)

    private fun get(path: String, auth: String? = null): JSONObject = call("GET", path, null, auth)

    // Signs the absolute URL, base plus path, with the given method and optional body.
    private fun signed(secret: ByteArray, method: String, path: String, body: ByteArray?): String =
        Nip98.authorizationHeader(secret, base + path, method, body, clock = clock)

    // Always sends Authorization, and never Content-Type, since there is no body.
    private fun rawGet(path: String, auth: String): Raw {
        val headers = linkedMapOf("Accept" to "application/json", "User-Agent" to USER_AGENT, "Authorization" to auth)
        val res = transport.request("GET", base + path, headers, null)
        val text = String(res.body, Charsets.UTF_8)
        /**
         * A blank or unparseable body becomes an empty object, so the status is still returned.
         */
        val j = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }.getOrDefault(JSONObject())
        return Raw(res.status, j)
    }

    private fun call(method: String, path: String, body: ByteArray?, auth: String?): JSONObject {
        val headers = mutableMapOf("Accept" to "application/json", "User-Agent" to USER_AGENT)
        // Content-Type is set only when a body is sent. Authorization is added only for signed
        // calls.
        if (body != null) headers["Content-Type"] = "application/json"
        if (auth != null) headers["Authorization"] = auth
        val res = transport.request(method, base + path, headers, body)
        val text = String(res.body, Charsets.UTF_8)
        // Parse failures are swallowed here so that an error status can still be reported with a
        // generic message.
        val j = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }.getOrDefault(JSONObject())
        // For example, a 404 with {"error":"x","code":"y"} throws status 404, code "y" and message
        // "x", and a 502 with an HTML body throws code null with "registry answered HTTP 502".
        if (res.status !in 200..299) {
            val msg = j.optString("error").ifEmpty { "registry answered HTTP ${res.status}" }
            throw RegistryException(res.status, j.optString("code").ifEmpty { null }, msg)
        }
        return j
    }

    // Form encoding, so a space becomes "+" rather than "%20".
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun hex(s: String): ByteArray {
        require(s.length % 2 == 0)
        // Each pair of hex digits becomes one byte, so "0aff" gives [10, -1]. An odd length fails
        // the require, and a non-hex digit throws NumberFormatException.
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    // ---------------- value types ----------------

    data class Availability(
        val tlds: List<String>,
        val defaultTld: String?,
        val label: String?,
        val tld: String?,
        val fqdn: String?,
        val available: Boolean?,
        val reason: String?,
    )

    data class Binding(
        val name: String,
        val pubkey: String,
        val epoch: Int,
        val receipt: IdentityStore.Receipt?,
    )

    // `keysAccepted` maps a service name to a pubkey, in the order the reply listed them.
    data class NameInfo(
        val name: String,
        val pubkey: String,
        val epoch: Int,
        val receipt: IdentityStore.Receipt?,
        val state: String?,
        val expiresAt: String?,
        val addresses: IdentityStore.Addresses?,
        val mailAddress: String?,
        val mailStatus: String?,
        val keysAccepted: Map<String, String>,
        val discoverable: Boolean?,
    )

    /** Thrown for a non-2xx registry answer. */
    class RegistryException(
        val status: Int,
        val code: String?,
        message: String,
    ) : Exception(message) {
        /** definitive reject: a 4xx other than 429 or 408. */
        val definitive: Boolean get() = status in 400..499 && status != 429 && status != 408
    }
}
