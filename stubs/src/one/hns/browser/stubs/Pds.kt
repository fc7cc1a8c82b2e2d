// Stands in for the Bluesky PDSes (pds.home.example, pds.service.example, pds.example): the XRPC calls the app makes, accounts in memory, HS256 JWT sessions.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Pds {
    val HOSTS = listOf("pds.home.example", "pds.service.example", "pds.example")

    private class Err(val status: Int, val error: String, message: String) : Exception(message)

    /** did -> the account's fields (host, handle, password, refresh, prefs, "record <collection>/<rkey>"); JVM-wide. */
    @Suppress("UNCHECKED_CAST")
    private val accounts = System.getProperties().let { p ->
        synchronized(p) { p.getOrPut("stubs.pds") { ConcurrentHashMap<String, MutableMap<String, String>>() } }
    } as MutableMap<String, MutableMap<String, String>>

    private val key = System.getProperties().let { p ->
        synchronized(p) { p.getOrPut("stubs.pds.key") { ByteArray(32).also { SecureRandom().nextBytes(it) } } } as ByteArray
    }
    private val random = SecureRandom()

    fun start() = HOSTS.forEach { h -> WebHost.route(h) { ex -> serve(h, ex) } }

    /** Makes an account on [host]'s PDS; returns its did:plc. */
    fun create(host: String, handle: String, password: String): String {
        val did = "did:plc:" + (1..24).map { "abcdefghijklmnopqrstuvwxyz234567"[random.nextInt(32)] }.joinToString("")
        accounts[did] = ConcurrentHashMap(mapOf("host" to host, "handle" to handle, "password" to password, "prefs" to "[]"))
        return did
    }

    /** The account's current handle and records, for a look from another client. */
    fun account(did: String): Map<String, String>? = accounts[did]

    private fun serve(host: String, ex: HttpExchange) {
        val nsid = ex.requestURI.path.removePrefix("/xrpc/")
        val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes().let { if (it.isEmpty()) JSONObject() else JSONObject(String(it)) }
        try {
            val out: JSONObject = when (nsid) {
                "com.atproto.server.createSession" -> {
                    // The identifier is matched only against dids and handles on this host, where
                    // a real PDS also takes the account's email.
                    val id = body.optString("identifier").lowercase()
                    val did = accounts.entries.firstOrNull { (d, a) -> a["host"] == host && (d == id || a["handle"] == id) }?.key
                    if (did == null || accounts[did]!!["password"] != body.optString("password"))
                        throw Err(401, "AuthenticationRequired", "Invalid identifier or password")
                    session(host, did)
                }
                "com.atproto.server.refreshSession" -> session(host, auth(host, ex, "com.atproto.refresh"))
                "com.atproto.identity.updateHandle" -> {
                    val did = auth(host, ex)
                    val handle = body.optString("handle").lowercase()
                    // A handle under one of HOSTS resolves only when an account already holds it,
                    // so an account cannot move to a free subdomain handle as it can on a real
                    // PDS; other handles are checked over HTTPS alone, without the DNS TXT record
                    // at _atproto.<handle> that atproto handle resolution also tries.
                    if (resolve(handle) != did) throw Err(400, "InvalidHandle", "External handle did not resolve to DID")
                    if (accounts.any { (d, a) -> d != did && a["handle"] == handle }) throw Err(400, "HandleNotAvailable", "Handle already taken: $handle")
                    accounts[did]!!["handle"] = handle
                    JSONObject()
                }
                "com.atproto.repo.describeRepo" -> {
                    val did = repo(q["repo"])
                    val a = accounts[did]!!
                    JSONObject().put("did", did).put("handle", a["handle"]).put("handleIsCorrect", resolve(a["handle"]!!) == did)
                        .put("collections", JSONArray(a.keys.filter { it.startsWith("record ") }.map { it.removePrefix("record ").substringBefore('/') }.distinct()))
                }
                "com.atproto.identity.refreshIdentity" -> {
                    auth(host, ex)
                    val did = repo(body.optString("identifier"))
                    val handle = accounts[did]!!["handle"]!!
                    JSONObject().put("did", did).put("handle", if (resolve(handle) == did) handle else "handle.invalid")
                }
                "app.bsky.actor.getPreferences" -> JSONObject().put("preferences", JSONArray(accounts[auth(host, ex)]!!["prefs"]))
                "app.bsky.actor.putPreferences" -> {
                    accounts[auth(host, ex)]!!["prefs"] = body.getJSONArray("preferences").toString()
                    JSONObject()
                }
                "com.atproto.repo.getRecord" -> {
                    val did = repo(q["repo"])
                    val path = "${q["collection"]}/${q["rkey"]}"
                    val value = accounts[did]!!["record $path"] ?: throw Err(400, "RecordNotFound", "Could not locate record: at://$did/$path")
                    JSONObject().put("uri", "at://$did/$path").put("cid", cid(value)).put("value", JSONObject(value))
                }
                "com.atproto.repo.putRecord" -> {
                    val did = auth(host, ex)
                    if (repo(body.optString("repo")) != did) throw Err(401, "AuthenticationRequired", "Cannot write to another repo")
                    val path = "${body.getString("collection")}/${body.getString("rkey")}"
                    val value = body.getJSONObject("record").toString()
                    accounts[did]!!["record $path"] = value
                    JSONObject().put("uri", "at://$did/$path").put("cid", cid(value))
                }
                else -> throw Err(501, "MethodNotImplemented", "Method Not Implemented: $nsid")
            }
            WebHost.send(ex, 200, "application/json", out.toString())
        } catch (e: Err) {
            WebHost.send(ex, e.status, "application/json", JSONObject().put("error", e.error).put("message", e.message).toString())
        }
    }

    /** A repo named by did or handle. */
    private fun repo(id: String?): String = id?.lowercase()?.let { r -> accounts.entries.firstOrNull { it.key == r || it.value["handle"] == r }?.key }
        ?: throw Err(400, "InvalidRequest", "Could not find repo: $id")

    /** The did a handle resolves to: the PDS's own subdomains resolve here, others at https://<handle>/.well-known/atproto-did. */
    private fun resolve(handle: String): String? =
        if (HOSTS.any { handle.endsWith(".$it") }) accounts.entries.firstOrNull { it.value["handle"] == handle }?.key
        else runCatching { http.newCall(Request.Builder().url("https://$handle/.well-known/atproto-did").build()).execute()
            .use { r -> r.body!!.string().trim().takeIf { r.isSuccessful } } }.getOrNull()

    /** Built on first use, after the test CA is trusted. */
    private val http by lazy { OkHttpClient() }

    private fun session(host: String, did: String): JSONObject {
        val now = System.currentTimeMillis() / 1000
        val jti = ByteArray(16).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
        // There is one refresh id per account, so any new login or refresh makes every earlier
        // refresh token of that account fail with ExpiredToken, where a real PDS keeps each
        // session's refresh token apart.
        accounts[did]!!["refresh"] = jti
        val aud = "did:web:$host"
        return JSONObject().put("did", did).put("handle", accounts[did]!!["handle"]).put("active", true)
            .put("accessJwt", jwt(JSONObject().put("scope", "com.atproto.access").put("sub", did).put("aud", aud).put("iat", now).put("exp", now + 7200)))
            .put("refreshJwt", jwt(JSONObject().put("scope", "com.atproto.refresh").put("sub", did).put("aud", aud).put("jti", jti).put("iat", now).put("exp", now + 90 * 86400)))
    }

    private fun jwt(claims: JSONObject): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val signing = b64.encodeToString("""{"typ":"at+jwt","alg":"HS256"}""".toByteArray()) + "." + b64.encodeToString(claims.toString().toByteArray())
        return signing + "." + b64.encodeToString(mac(signing))
    }

    private fun mac(s: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(s.toByteArray())

    /** The did of a valid bearer token of [scope] issued by [host]; a used refresh token is refused. */
    private fun auth(host: String, ex: HttpExchange, scope: String = "com.atproto.access"): String {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: throw Err(401, "AuthenticationRequired", "Authentication Required")
        val parts = token.split('.')
        if (parts.size != 3 || !MessageDigest.isEqual(mac(parts[0] + "." + parts[1]), runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull()))
            throw Err(401, "InvalidToken", "Token could not be verified")
        val c = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        val a = accounts[c.optString("sub")]
        if (c.optString("scope") != scope || c.optString("aud") != "did:web:$host" || a == null) throw Err(401, "InvalidToken", "Bad token scope")
        if (c.getLong("exp") <= System.currentTimeMillis() / 1000) throw Err(400, "ExpiredToken", "Token has expired")
        if (scope == "com.atproto.refresh" && a["refresh"] != c.optString("jti")) throw Err(400, "ExpiredToken", "Token has been revoked")
        return c.getString("sub")
    }

    /** A CIDv1 (dag-cbor, sha2-256) over the record's bytes, base32. */
    private fun cid(value: String): String {
        // The hash is over the record's JSON text, so these ids differ from a real PDS's, which
        // hashes the record's DAG-CBOR encoding.
        val bytes = byteArrayOf(1, 0x71, 0x12, 0x20) + MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        val sb = StringBuilder("b"); var buf = 0; var bits = 0
        for (b in bytes) { buf = (buf shl 8) or (b.toInt() and 0xff); bits += 8; while (bits >= 5) { sb.append("abcdefghijklmnopqrstuvwxyz234567"[(buf shr (bits - 5)) and 31]); bits -= 5 } }
        if (bits > 0) sb.append("abcdefghijklmnopqrstuvwxyz234567"[(buf shl (5 - bits)) and 31])
        return sb.toString()
    }
}
