package one.hns.browser.core.social

import java.math.BigInteger
import java.net.URI
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import one.hns.browser.core.crypto.Hex
import one.hns.browser.core.crypto.Schnorr
import one.hns.browser.core.crypto.Secp256k1
import one.hns.browser.core.identity.IdentityStore.Identity
import one.hns.browser.core.identity.IdentityStore.KeyPair
import one.hns.browser.core.identity.NameRules
import one.hns.browser.core.identity.NostrEvent

import org.json.JSONArray
import org.json.JSONObject

object NostrSigner {
    var log: (String) -> Unit = { println(it) }

    /** Relays that follow the name's own relay, in order. */
    val DEFAULT_RELAYS = listOf(
        "wss://social.relay-host.example",
        "wss://relay.damus.io",
        "wss://nos.lol",
        "wss://relay.primal.net",
        "wss://relay.nostr.band",
    )

    private fun socialKey(i: Identity): KeyPair =
        i.keys["nostr"] ?: throw IllegalStateException("${i.name} has no social key")

    private fun secret(i: Identity): ByteArray = Hex.decode(socialKey(i).secretKey)

    fun getPublicKey(identity: Identity): String = socialKey(identity).publicKey.lowercase()

    /**
     * Relay set for a name: wss://<pubhost> first, then the defaults, de-duplicated in order.
     * The pubhost is the name's publicUrl host, falling back to NameRules.publicHost.
     */
    fun relaysFor(identity: Identity): List<String> {
        // An unparsable publicUrl, or one with no host, falls through to NameRules.publicHost.
        val pubhost = identity.addresses?.publicUrl?.let { u -> runCatching { URI(u).host }.getOrNull() }
            ?: NameRules.publicHost(identity.name)
        val ordered = ArrayList<String>()
        ordered.add("wss://$pubhost")
        // If the name's own relay is also a default, it stays once, in first place.
        DEFAULT_RELAYS.forEach { if (it !in ordered) ordered.add(it) }
        return ordered
    }

    /** NIP-07 getRelays(): each relay with both read and write permitted. */
    fun getRelays(identity: Identity): JSONObject {
        val out = JSONObject()
        for (r in relaysFor(identity)) out.put(r, JSONObject().put("read", true).put("write", true))
        return out
    }

    /**
     * NIP-07 signEvent: finalize an event from the JSON the page hands over (created_at,
     * pubkey, kind, tags, content) with the name's social key; returns the signed event.
     * The event's pubkey, when present, must be ours.
     */
    fun signEvent(
        identity: Identity,
        template: JSONObject,
        clock: () -> Long = { System.currentTimeMillis() / 1000 },
        random: SecureRandom = SecureRandom(),
    ): JSONObject {
        val pub = getPublicKey(identity)
        val claimed = template.optString("pubkey", "")
        // An absent or empty pubkey is accepted. The signed event always carries our key,
        // lowercased, whatever case the page sent.
        require(claimed.isEmpty() || claimed.equals(pub, ignoreCase = true)) { "signEvent: the event names another pubkey" }
        require(template.has("kind")) { "signEvent: the event has no kind" }
        val kind = template.getInt("kind")
        // With no created_at, the event is stamped with the clock in whole seconds.
        val created = if (template.has("created_at")) template.getLong("created_at") else clock()
        // A tag that is not an array throws here, so nothing is signed.
        val tags = tagsOf(template.optJSONArray("tags"))
        val content = template.optString("content", "")
        val signed = NostrEvent(pub, created, kind, tags, content).sign(secret(identity), random)
        // Every signed event is an action someone's personal key took — never log the content.
        log("[nostr] signEvent kind=$kind id=${signed.id} as ${identity.name}")
        return JSONObject(signed.toJson())
    }

    /**
     * Verify an event: the id must be the real hash of its fields and the signature must
     * check out under its pubkey. False on anything malformed.
     */
    fun verify(event: JSONObject): Boolean = try {
        val e = NostrEvent(
            event.getString("pubkey"),
            event.getLong("created_at"),
            event.getInt("kind"),
            tagsOf(event.optJSONArray("tags")),
            event.optString("content", ""),
        )
        val id = event.optString("id", "")
        val sig = event.optString("sig", "")
        // 64 hex chars is the 32-byte id and 128 the 64-byte signature, so short input never
        // reaches Hex.decode. The signature is checked over the id bytes, and any thrown parse or
        // decode error yields false.
        id.length == 64 && sig.length == 128 &&
            e.computeId() == id &&
            Schnorr.verify(Hex.decode(id), Hex.decode(e.pubkey), Hex.decode(sig))
    } catch (_: Exception) { false }

    /** JSON tags → List<List<String>>; each element is stringified. */
    fun tagsOf(arr: JSONArray?): List<List<String>> {
        if (arr == null) return emptyList()
        val out = ArrayList<List<String>>()
        for (x in 0 until arr.length()) {
            val tag = arr.optJSONArray(x) ?: throw IllegalArgumentException("signEvent: tags must be arrays of strings")
            val row = ArrayList<String>()
            // Non-string values are kept in their string form, e.g. the number 5 becomes "5".
            for (y in 0 until tag.length()) row.add(tag.get(y).toString())
            out.add(row)
        }
        return out
    }

    // ── NIP-04 / NIP-44 ────────────────────────────────────────────────────────
    // The shared x-coordinate: the sender's secret times the recipient's pubkey lifted to the
    // curve from x-only bytes.

    fun sharedX(identity: Identity, peerPubkeyHex: String): ByteArray {
        val sk = secret(identity)
        require(Secp256k1.isValidSecret(sk)) { "nostr: bad social secret" }
        // The peer key is 32 x-only bytes; liftX gives null when no curve point has that x.
        val P = Secp256k1.liftX(Hex.decode(peerPubkeyHex.lowercase()))
            ?: throw IllegalArgumentException("nostr: peer pubkey is not on the curve")
        val S = Secp256k1.mul(BigInteger(1, sk), P)
        require(!S.isInfinity) { "nostr: degenerate shared point" }
        return S.xBytes()
    }

    /** NIP-04: AES-CBC with PKCS5 padding, payload = base64(ct) + "?iv=" + base64(iv). */
    fun nip04Encrypt(identity: Identity, peerPubkeyHex: String, plaintext: String, random: SecureRandom = SecureRandom()): String {
        // The 32-byte x-coordinate is used directly as the AES-256 key.
        val key = sharedX(identity, peerPubkeyHex)
        // A fresh random IV per message; it travels in the payload after the marker.
        val iv = ByteArray(16).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        val ct = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(ct) + "?iv=" + Base64.getEncoder().encodeToString(iv)
    }

    fun nip04Decrypt(identity: Identity, peerPubkeyHex: String, payload: String): String {
        val q = payload.indexOf("?iv=")
        // q > 0 also rejects a payload with nothing before the marker.
        require(q > 0) { "nip04: payload has no iv" }
        val ct = Base64.getDecoder().decode(payload.substring(0, q))
        // q + 4 skips the four characters of "?iv=".
        val iv = Base64.getDecoder().decode(payload.substring(q + 4))
        require(iv.size == 16) { "nip04: iv must be 16 bytes" }
        val key = sharedX(identity, peerPubkeyHex)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        // A wrong key or damaged ciphertext usually surfaces as a padding exception from doFinal.
        return String(cipher.doFinal(ct), Charsets.UTF_8)
    }

    /** NIP-44: the scheme lives in Nip44. */
    fun nip44Encrypt(identity: Identity, peerPubkeyHex: String, plaintext: String, random: SecureRandom = SecureRandom()): String {
        val ck = Nip44.conversationKey(secret(identity), Hex.decode(peerPubkeyHex.lowercase()))
        // A fresh 32-byte nonce per message, handed to Nip44.
        val nonce = ByteArray(32).also(random::nextBytes)
        return Nip44.encrypt(plaintext, ck, nonce)
    }

    fun nip44Decrypt(identity: Identity, peerPubkeyHex: String, payload: String): String {
        val ck = Nip44.conversationKey(secret(identity), Hex.decode(peerPubkeyHex.lowercase()))
        return Nip44.decrypt(payload, ck)
    }
}
