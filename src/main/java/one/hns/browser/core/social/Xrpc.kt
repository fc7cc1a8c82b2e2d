package one.hns.browser.core.social

import one.hns.browser.core.identity.HttpResult
import one.hns.browser.core.identity.HttpTransport
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Base64

/**
 * A small XRPC client.
 *
 * Plain JSON in, plain JSON out. Every call routes through [HttpTransport].
 */
class Xrpc(private val transport: HttpTransport) {

    /** Thrown when the PDS answers a non-2xx. Callers want the XRPC code (`ExpiredToken`) and the
     *  HTTP status separately, so neither is flattened into the message. */
    class XrpcException(
        val status: Int,
        val code: String,
        message: String,
    ) : Exception(message) {
        val expiredToken: Boolean
            get() = code == "ExpiredToken" || status == 401
    }

    /** `GET /xrpc/{nsid}` — reads. [params] become the query string; [accessJwt], when present, is
     *  sent as a bearer token. */
    fun get(
        pds: String,
        nsid: String,
        params: Map<String, String> = emptyMap(),
        accessJwt: String? = null,
    ): JSONObject {
        val headers = buildMap {
            put("Accept", "application/json")
            if (accessJwt != null) put("Authorization", "Bearer $accessJwt")
        }
        return parse(transport.request("GET", url(pds, nsid, params), headers, null))
    }

    /** `POST /xrpc/{nsid}` — procedures. A null [body] sends no body and no `Content-Type`. */
    fun proc(
        pds: String,
        nsid: String,
        body: JSONObject?,
        accessJwt: String? = null,
    ): JSONObject {
        val headers = buildMap {
            put("Accept", "application/json")
            if (body != null) put("Content-Type", "application/json")
            if (accessJwt != null) put("Authorization", "Bearer $accessJwt")
        }
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        return parse(transport.request("POST", url(pds, nsid, emptyMap()), headers, bytes))
    }

    /** `com.atproto.server.createSession`. */
    fun createSession(pds: String, identifier: String, password: String): Session =
        session(
            pds,
            proc(
                pds,
                "com.atproto.server.createSession",
                JSONObject().put("identifier", identifier).put("password", password),
            ),
        )

    /** `com.atproto.server.refreshSession` — needs the *refresh* JWT. */
    fun refreshSession(pds: String, refreshJwt: String): Session =
        session(pds, proc(pds, "com.atproto.server.refreshSession", body = null, accessJwt = refreshJwt))

    private fun session(pds: String, body: JSONObject): Session {
        val did = body.optString("did")
        val access = body.optString("accessJwt")
        val refresh = body.optString("refreshJwt")
        if (did.isEmpty() || access.isEmpty()) {
            throw XrpcException(200, "InvalidResponse", "the PDS answered without a session")
        }
        return Session(pds.trimEnd('/'), did, body.optString("handle"), access, refresh)
    }

    /** `GET com.atproto.repo.getRecord` — one record, by its `(repo, collection, rkey)` address. */
    fun getRecord(pds: String, accessJwt: String, repo: String, collection: String, rkey: String): JSONObject =
        get(
            pds,
            "com.atproto.repo.getRecord",
            mapOf("repo" to repo, "collection" to collection, "rkey" to rkey),
            accessJwt,
        )

    /** `com.atproto.repo.putRecord` — create-or-replace a record at a known rkey. */
    fun putRecord(
        pds: String,
        accessJwt: String,
        repo: String,
        collection: String,
        rkey: String,
        record: JSONObject,
    ): JSONObject =
        proc(
            pds,
            "com.atproto.repo.putRecord",
            JSONObject()
                .put("repo", repo)
                .put("collection", collection)
                .put("rkey", rkey)
                .put("record", record),
            accessJwt,
        )

    /** `app.bsky.actor.getPreferences`. */
    fun getPreferences(pds: String, accessJwt: String): JSONObject =
        get(pds, "app.bsky.actor.getPreferences", accessJwt = accessJwt)

    /** `app.bsky.actor.putPreferences` — sends the whole [preferences] array. */
    fun putPreferences(pds: String, accessJwt: String, preferences: JSONArray): JSONObject =
        proc(pds, "app.bsky.actor.putPreferences", JSONObject().put("preferences", preferences), accessJwt)

    /** `com.atproto.identity.updateHandle` — updates the PDS's side of the identity. */
    fun updateHandle(pds: String, accessJwt: String, handle: String): JSONObject =
        proc(pds, "com.atproto.identity.updateHandle", JSONObject().put("handle", handle), accessJwt)

    /** `com.atproto.identity.refreshIdentity` — asks the PDS to re-resolve a DID. */
    fun refreshIdentity(pds: String, accessJwt: String, did: String): JSONObject =
        proc(pds, "com.atproto.identity.refreshIdentity", JSONObject().put("identifier", did), accessJwt)

    /** `com.atproto.repo.describeRepo` — lists the collections a repo carries (unauthenticated). */
    fun describeRepo(pds: String, did: String): JSONObject =
        get(pds, "com.atproto.repo.describeRepo", mapOf("repo" to did))

    private fun url(pds: String, nsid: String, params: Map<String, String>): String {
        val sb = StringBuilder(pds.trimEnd('/')).append("/xrpc/").append(nsid)
        var first = true
        // Parameters with empty values are left out of the query string.
        for ((k, v) in params) {
            if (v.isNullOrEmpty()) continue
            sb.append(if (first) '?' else '&').append(enc(k)).append('=').append(enc(v))
            first = false
        }
        return sb.toString()
    }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private fun parse(res: HttpResult): JSONObject {
        val text = String(res.body, Charsets.UTF_8)
        val json = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }
            .getOrElse { JSONObject() }
        if (res.status !in 200..299) {
            val code = json.optString("error")
            val msg = json.optString("message").ifEmpty { res.status.toString() }
            if (res.status == 429) {
                throw XrpcException(429, code.ifEmpty { "RateLimitExceeded" }, "Bluesky is rate-limiting us — try again in a minute")
            }
            throw XrpcException(res.status, code, "Bluesky answered ${res.status}: ${code.isNotEmpty().let { if (it) "$code: " else "" }}$msg")
        }
        return json
    }

    data class Session(val pds: String, val did: String, val handle: String, val accessJwt: String, val refreshJwt: String)

    companion object {
        /**
         * True when [jwt]'s `exp` claim has passed — decoded locally, the signature is not checked.
         *
         * Any token that does not decode as a JWT at all, or carries no `exp`, is treated as expired.
         */
        fun isExpiredToken(jwt: String?, now: Long = System.currentTimeMillis() / 1000, skewSeconds: Long = 30): Boolean {
            if (jwt.isNullOrBlank()) return true
            val parts = jwt.split('.')
            if (parts.size < 2) return true
            val exp = runCatching {
                val payload = Base64.getUrlDecoder().decode(pad(parts[1]))
                JSONObject(String(payload, Charsets.UTF_8)).takeIf { it.has("exp") }?.getLong("exp")
            }.getOrNull() ?: return true
            return exp <= now + skewSeconds
        }

        /**
         * The DID a JWT is scoped to (its `aud` claim). Null when the token does not decode or the
         * claim is missing or empty.
         */
        fun audience(jwt: String?): String? {
            if (jwt.isNullOrBlank()) return null
            val parts = jwt.split('.')
            if (parts.size < 2) return null
            return runCatching {
                val payload = Base64.getUrlDecoder().decode(pad(parts[1]))
                JSONObject(String(payload, Charsets.UTF_8)).optString("aud").ifEmpty { null }
            }.getOrNull()
        }

        private fun pad(segment: String): String {
            val mod = segment.length % 4
            return segment + "=".repeat((4 - mod) % 4)
        }
    }
}
