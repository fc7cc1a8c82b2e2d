// Stands in for the name registry (/api/identity/* at app.registry.example and app.home.example) and the public hosts (<name>.wildroot.io, <name>.hns.one) of the names it issues.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsExchange
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.math.ec.ECPoint
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.math.BigInteger
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Names are issued under [TLDS] to the key that signs the claim and its receipt; every signed call is a NIP-98
 * event checked here (kind, URL, method, body hash, BIP-340 signature). A claimed name gets an A record in the
 * [Zone]; its public hosts serve what its `ipfs=` TXT record points at (as [Gateways] does), else a claimed page.
 * The operator makes each name a mailbox and, for .wildroot names, a Bluesky account (on pds.home.example) and a
 * Fediverse account (on home.example), and hands each login over sealed to the name's key. Those accounts, in plain
 * text, are in each record's "accounts" (for the stand-ins of those services).
 */
object Registry {
    val HOSTS = listOf("app.registry.example", "app.home.example")
    val TLDS = listOf("wildroot", "free")
    private val RESERVED = setOf("admin", "mail", "root", "support", "registry", "wildroot")
    private val KINDS = listOf("mail", "bluesky", "fediverse")

    /** name -> record (JSON text); JVM-wide, as every Robolectric sandbox loads its own copy of this class. */
    @Suppress("UNCHECKED_CAST")
    val names = System.getProperties().let { p ->
        synchronized(p) { p.getOrPut("stubs.registry") { java.util.concurrent.ConcurrentHashMap<String, String>() } }
    } as MutableMap<String, String>

    /** "" serves; "down" drops every connection unanswered; "refuse" refuses claims; "behind": accounts not made yet. */
    var mode: String
        get() = System.getProperty("stubs.registry.mode", "")
        set(v) { System.setProperty("stubs.registry.mode", v) }

    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val random = SecureRandom()

    fun start() { for (h in HOSTS) WebHost.route(h, HttpHandler(::handle)) }

    private class Refusal(val status: Int, message: String, val code: String? = null) : Exception(message)

    private fun handle(ex: HttpExchange) {
        if (mode == "down") return // the web host closes the exchange unanswered
        val body = ex.requestBody.readBytes()
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val (status, out) = try {
            when (ex.requestMethod + " " + ex.requestURI.path) {
                "GET /api/identity/available" -> 200 to available(q)
                "POST /api/identity/claim" -> claim(signer(ex, body), JSONObject(String(body)))
                "GET /api/identity/names" -> signer(ex, body).let { pk ->
                    200 to JSONObject().put("pubkey", pk).put("names", JSONArray(held(pk).map(::info)))
                }
                "POST /api/identity/lookup" -> 200 to lookup(JSONObject(String(body)).getJSONArray("pubkeys"))
                "GET /api/identity/credential" -> credential(signer(ex, body), q["kind"].orEmpty())
                "GET /api/identity/mail/credential" -> credential(signer(ex, body), "mail")
                "POST /api/identity/atproto" -> atproto(signer(ex, body), JSONObject(String(body)))
                else -> 404 to JSONObject().put("error", "no such endpoint")
            }
        } catch (e: Refusal) {
            e.status to JSONObject().put("error", e.message).apply { e.code?.let { put("code", it) } }
        } catch (e: JSONException) {
            400 to JSONObject().put("error", "malformed request: ${e.message}")
        }
        WebHost.send(ex, status, "application/json", out.toString())
    }

    private fun problem(label: String, tld: String): String? = when {
        tld !in TLDS -> "the registry does not issue names under .$tld"
        !Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$").matches(label) -> "letters, digits and inner hyphens only"
        label.length < 4 -> "free names are at least 4 characters"
        label.startsWith("xn--") -> "punycode labels are reserved"
        label in RESERVED -> "reserved"
        else -> null
    }

    private fun available(q: Map<String, String>): JSONObject {
        val o = JSONObject().put("tlds", JSONArray(TLDS)).put("default_tld", TLDS[0])
        val label = q["label"] ?: return o
        val tld = q["tld"] ?: TLDS[0]
        val why = problem(label, tld) ?: record("$label.$tld")?.takeIf { it.getString("pubkey") != q["pubkey"] }?.let { "already claimed" }
        o.put("label", label).put("tld", tld).put("fqdn", "$label.$tld").put("available", why == null)
        return if (why == null) o else o.put("reason", why)
    }

    private fun claim(pk: String, j: JSONObject): Pair<Int, JSONObject> {
        if (mode == "refuse") throw Refusal(403, "New claims are paused at the registry.", "paused")
        val name = j.getString("name")
        problem(name.substringBefore('.'), name.substringAfter('.'))?.let { throw Refusal(422, "$name: $it", "invalid") }
        if (j.getString("pubkey") != pk) throw Refusal(403, "the claim is signed by another key")
        val epoch = j.optInt("epoch", 1)
        val r = j.getJSONObject("receipt")
        if (!receiptOk(pk, r.getLong("created_at"), r.getString("sig"), "v" to "hns1", "d" to "hns:$name", "epoch" to "$epoch"))
            throw Refusal(400, "the receipt does not verify for $name", "bad_receipt")
        synchronized(names) {
            record(name)?.let { if (it.getString("pubkey") == pk) return 200 to info(it) else throw Refusal(409, "$name is already claimed", "taken") }
            names[name] = JSONObject().put("name", name).put("pubkey", pk).put("epoch", epoch)
                .put("receipt", JSONObject().put("created_at", r.getLong("created_at")).put("sig", r.getString("sig")))
                .put("keys", j.optJSONObject("keys") ?: JSONObject()).put("state", "bound")
                .put("expires_at", Instant.now().plus(365, ChronoUnit.DAYS).toString()).put("accounts", JSONObject()).toString()
        }
        for (kind in KINDS) if (offered(name, kind)) account(name, kind)
        Zone.remove(name, "A")
        Zone.add(name, "A", "203.0.113.8")
        for (h in listOf(publicHost(name), "$name.hns.one")) WebHost.route(h, HttpHandler(::site))
        return 201 to info(record(name)!!)
    }

    private fun lookup(keys: JSONArray): JSONObject {
        if (keys.length() !in 1..50) throw Refusal(400, "ask for 1 to 50 keys")
        val wanted = (0 until keys.length()).map { keys.getString(it).lowercase() }.toSet()
        return JSONObject().put("bindings", JSONArray(names.values.map(::JSONObject).filter { it.getString("pubkey") in wanted }.map {
            JSONObject().put("name", it.getString("name")).put("pubkey", it.getString("pubkey")).put("epoch", it.getInt("epoch")).put("receipt", it.get("receipt"))
        }))
    }

    private fun credential(pk: String, kind: String): Pair<Int, JSONObject> {
        val name = held(pk).firstOrNull()?.getString("name") ?: throw Refusal(404, "this key holds no name")
        if (kind !in KINDS || !offered(name, kind)) throw Refusal(404, "no $kind account comes with $name")
        val a = account(name, kind) ?: throw Refusal(409, "the $kind account is being set up")
        val out = JSONObject().put("credential_pubkey", pk)
        return 200 to when (kind) {
            "mail" -> out.put("blob", seal(pk, "hns-mailcred-v1", a.getString("address"), a.getString("password")))
                .put("address", a.getString("address")).put("username", a.getString("address")).put("addresses", JSONArray(listOf(a.getString("address"))))
            "bluesky" -> out.put("blob", seal(pk, "hns-bskycred-v1", a.getString("handle"), a.getString("password")))
                .put("meta", JSONObject().put("handle", a.getString("handle")).put("did", a.getString("did")).put("pds", a.getString("pds")))
            else -> out.put("blob", seal(pk, "hns-fedicred-v1", a.getString("handle"), a.toString()))
        }
    }

    /** Mail comes with every name; the social accounts with .wildroot names. */
    private fun offered(name: String, kind: String) = kind == "mail" || name.endsWith(".wildroot")

    /** The name's [kind] account, made at the claim or, when the operator was behind then, on a later ask. */
    private fun account(name: String, kind: String): JSONObject? = synchronized(names) {
        val rec = record(name)!!
        rec.getJSONObject("accounts").optJSONObject(kind)?.let { return it }
        if (mode == "behind") return null
        val host = publicHost(name)
        val user = name.replace('.', '_')
        val a = when (kind) {
            "mail" -> JSONObject().put("address", "${name.substringBefore('.')}@$host").put("password", token())
            // The accounts are made at the PDS (its handle a subdomain of it until the app moves it to the name) and the instance.
            "bluesky" -> token().let { pw -> JSONObject().put("handle", host).put("pds", "https://pds.home.example").put("password", pw)
                .put("did", Pds.create("pds.home.example", name.replace('.', '-') + ".pds.home.example", pw)) }
            else -> JSONObject().put("token", Mastodon.token("home.example", user)).put("instance", "https://home.example").put("handle", "@$user@home.example")
                .put("host", "home.example").put("username", user).put("clientId", token()).put("clientSecret", token())
        }
        rec.getJSONObject("accounts").put(kind, a)
        names[name] = rec.toString()
        a
    }

    private fun atproto(pk: String, j: JSONObject): Pair<Int, JSONObject> {
        val name = j.getString("name")
        val rec = record(name)?.takeIf { it.getString("pubkey") == pk } ?: throw Refusal(403, "this key does not hold $name")
        val did = j.getString("did")
        if (!Regex("^did:(plc:[a-z2-7]{24}|web:[a-z0-9.-]+(%3a[0-9]+)?)$").matches(did.lowercase())) throw Refusal(400, "not a did:plc or did:web")
        if (!receiptOk(pk, j.getLong("receipt_created_at"), j.getString("receipt_sig"),
                "v" to "atproto1", "d" to "hns:atproto:$name", "epoch" to rec.getInt("epoch").toString(), "did" to did.lowercase()))
            throw Refusal(400, "the atproto receipt does not verify")
        synchronized(names) { names[name] = record(name)!!.put("did", did).put("pds", j.optString("pds")).toString() }
        return 200 to JSONObject().put("name", name).put("did", did).put("discoverable", true).put("state", rec.getString("state"))
    }

    /** The public hosts: what the name's `ipfs=` record points at (else its claimed page), and its atproto did for handle checks. */
    private fun site(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val rec = record(if (host.endsWith(".wildroot.io")) host.removeSuffix(".io") else host.removeSuffix(".hns.one"))
            ?: return WebHost.send(ex, 404, "text/plain", "no name here")
        val name = rec.getString("name")
        val did = rec.optString("did").ifEmpty { rec.getJSONObject("accounts").optJSONObject("bluesky")?.optString("did").orEmpty() }
        val cid = Publish.values(name, "TXT").firstOrNull { it.startsWith("ipfs=") }?.substring(5)
        when {
            ex.requestURI.path == "/.well-known/atproto-did" ->
                if (did.isEmpty()) WebHost.send(ex, 404, "text/plain", "no did") else WebHost.send(ex, 200, "text/plain", did)
            cid != null -> Gateways.serve(ex, "ipfs/$cid", ex.requestURI.path)
            ex.requestURI.path == "/" -> WebHost.send(ex, 200, "text/html",
                WebHost.page(name, "<h1>$name</h1><p>This name is claimed. Nothing is published here yet.</p>"))
            else -> WebHost.send(ex, 404, "text/plain", "not found")
        }
    }

    private fun record(name: String) = names[name]?.let(::JSONObject)
    private fun held(pk: String) = names.values.map(::JSONObject).filter { it.getString("pubkey") == pk }
    private fun publicHost(name: String) = if (name.endsWith(".wildroot")) "$name.io" else "$name.hns.one"

    private fun info(r: JSONObject): JSONObject {
        val name = r.getString("name")
        val host = publicHost(name)
        val email = "${name.substringBefore('.')}@$host"
        return JSONObject().put("name", name).put("pubkey", r.getString("pubkey")).put("epoch", r.getInt("epoch"))
            .put("receipt", r.get("receipt")).put("state", r.getString("state")).put("expires_at", r.getString("expires_at"))
            .put("addresses", JSONObject().put("native", name).put("public_url", "https://$host")
                .put("public_aliases", JSONArray(if (host.endsWith(".io")) listOf("https://$name.hns.one") else emptyList())).put("email", email))
            .put("mail", JSONObject().put("address", email).put("status", if (r.getJSONObject("accounts").has("mail")) "ready" else "pending"))
            .put("keys", r.getJSONObject("keys")).put("discoverable", r.has("did"))
    }

    // ---- NIP-98, receipts, BIP-340 (BouncyCastle's secp256k1) ----

    /** The key that signed this request's NIP-98 Authorization, or a 401. */
    private fun signer(ex: HttpExchange, body: ByteArray): String {
        val h = ex.requestHeaders.getFirst("Authorization") ?: throw Refusal(401, "NIP-98 authorization required")
        val ev = runCatching { JSONObject(String(Base64.getDecoder().decode(h.removePrefix("Nostr ")))) }.getOrNull()
            ?: throw Refusal(401, "unreadable authorization")
        val tags = runCatching { tags(ev.getJSONArray("tags")) }.getOrDefault(emptyList())
        fun tag(k: String) = tags.firstOrNull { it.size > 1 && it[0] == k }?.get(1)
        val url = (if (ex is HttpsExchange) "https://" else "http://") + ex.requestHeaders.getFirst("Host") + ex.requestURI.rawPath +
            (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        val why = when {
            !h.startsWith("Nostr ") -> "not a Nostr authorization"
            ev.optInt("kind") != 27235 -> "wrong event kind"
            Math.abs(System.currentTimeMillis() / 1000 - ev.optLong("created_at")) > 60 -> "authorization expired"
            tag("u") != url -> "authorization is for another URL"
            tag("method") != ex.requestMethod -> "authorization is for another method"
            body.isNotEmpty() && tag("payload") != hex(sha256(body)) -> "payload hash does not match"
            !runCatching {
                val id = sha256(serialize(ev.getString("pubkey"), ev.getLong("created_at"), 27235, tags, ev.optString("content")).toByteArray())
                hex(id) == ev.getString("id") && schnorr(id, unhex(ev.getString("pubkey")), unhex(ev.getString("sig")))
            }.getOrDefault(false) -> "bad signature"
            else -> null
        }
        if (why != null) throw Refusal(401, why)
        return ev.getString("pubkey")
    }

    /** A kind-30078 receipt with [tags] and empty content, rebuilt here and checked against [sig]. */
    private fun receiptOk(pk: String, createdAt: Long, sig: String, vararg tags: Pair<String, String>) = runCatching {
        schnorr(sha256(serialize(pk, createdAt, 30078, tags.map { listOf(it.first, it.second) }, "").toByteArray()), unhex(pk), unhex(sig))
    }.getOrDefault(false)

    private fun tags(a: JSONArray) = (0 until a.length()).map { i -> a.getJSONArray(i).let { t -> (0 until t.length()).map { t.getString(it) } } }

    /** NIP-01 id serialisation: [0,pubkey,created_at,kind,tags,content]. */
    private fun serialize(pk: String, at: Long, kind: Int, tags: List<List<String>>, content: String) =
        "[0,${str(pk)},$at,$kind,${tags.joinToString(",", "[", "]") { t -> t.joinToString(",", "[", "]", transform = ::str) }},${str(content)}]"

    private fun str(s: String) = buildString {
        append('"')
        for (c in s) when (c) {
            '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n"); '\r' -> append("\\r")
            '\t' -> append("\\t"); '\b' -> append("\\b"); '\u000c' -> append("\\f")
            else -> if (c < ' ') append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }

    /** BIP-340 verification. */
    private fun schnorr(msg: ByteArray, pub: ByteArray, sig: ByteArray): Boolean {
        if (pub.size != 32 || sig.size != 64) return false
        val r = BigInteger(1, sig.copyOf(32))
        val s = BigInteger(1, sig.copyOfRange(32, 64))
        if (r >= curve.curve.field.characteristic || s >= curve.n) return false
        val e = BigInteger(1, tagged("BIP0340/challenge", sig.copyOf(32) + pub + msg)).mod(curve.n)
        val p = lift(pub)
        val big = curve.g.multiply(s).add(p.multiply(curve.n.subtract(e))).normalize()
        return !big.isInfinity && !big.affineYCoord.toBigInteger().testBit(0) && big.affineXCoord.toBigInteger() == r
    }

    private fun lift(x: ByteArray): ECPoint = curve.curve.decodePoint(byteArrayOf(2) + x)
    private fun tagged(tag: String, data: ByteArray) = sha256(tag.toByteArray()).let { t -> sha256(t + t + data) }

    // ---- credential sealing: secp256k1 ECIES, HKDF-SHA256, AES-256-GCM ----

    /** Seals [plaintext] to the x-only key [pk]: key = HKDF(salt = scheme, ikm = x(k·P), info = addr), AAD "scheme|addr". */
    private fun seal(pk: String, scheme: String, addr: String, plaintext: String): String {
        val k = BigInteger(256, random).mod(curve.n.subtract(BigInteger.ONE)).add(BigInteger.ONE)
        val cx = lift(unhex(pk)).multiply(k).normalize().affineXCoord.encoded
        val key = ByteArray(32).also {
            HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(cx, scheme.toByteArray(), addr.toByteArray())) }.generateBytes(it, 0, 32)
        }
        val nonce = ByteArray(12).also(random::nextBytes)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD("$scheme|$addr".toByteArray())
        val b64 = Base64.getEncoder()
        return JSONObject().put("v", 1).put("alg", "ecies-secp256k1-aesgcm").put("addr", addr).put("s", scheme)
            .put("epk", hex(curve.g.multiply(k).getEncoded(true))).put("nonce", b64.encodeToString(nonce))
            .put("ct", b64.encodeToString(c.doFinal(plaintext.toByteArray()))).toString()
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18).also(random::nextBytes))
    private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
