package one.hns.browser.core.identity

import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the set of local Wildroot identities on this device.
 *
 * Each identity has a `name`, a `secretKey`/`publicKey` pair, and an optional
 * `receipt`; an identity without a receipt is treated as unclaimed.
 *
 * The store is a `wildroot-identities` v1 JSON document, passed through a [Sealer]
 * before it is written to disk: [PlainSealer] keeps the file unencrypted.
 *
 * Thread-safe: all mutations funnel through one lock and re-write atomically.
 */
class IdentityStore(
    private val file: File,
    private val sealer: Sealer,
) {

    /** Encrypts the identity file at rest. See [PlainSealer] for the fallback. */
    interface Sealer {
        fun seal(plaintext: ByteArray): ByteArray
        fun open(sealed: ByteArray): ByteArray
    }

    /** Stores the identity file unencrypted. */
    object PlainSealer : Sealer {
        override fun seal(plaintext: ByteArray): ByteArray = plaintext
        override fun open(sealed: ByteArray): ByteArray = sealed
    }

    data class Identity(
        val name: String,
        val secretKey: String,
        val publicKey: String,
        val epoch: Int = 1,
        val receipt: Receipt? = null,  // null = unclaimed
        /** Per-purpose child keys, keyed by purpose. */
        val keys: Map<String, KeyPair> = emptyMap(),
        /** Who issued the receipt (`issuedBy`). */
        val issuedBy: String? = null,
        /** Receipt expiry (`expiresAt`). */
        val expiresAt: String? = null,
        /** When the identity was claimed. */
        val claimedAt: Long? = null,
        /** State marker. */
        val state: String? = null,
        /** Cached addresses (native name, public url, aliases, email). */
        val addresses: Addresses? = null,
        /** Local mail address. */
        val mailAddress: String? = null,
        /** Service credentials keyed by service id. */
        val credentials: Map<String, ServiceCredential> = emptyMap(),
    ) {
        val claimed: Boolean get() = receipt != null

        /** Human-facing name. */
        val displayName: String get() = NameRules.nativeName(name)
    }

    /** A child keypair for one purpose. */
    data class KeyPair(val secretKey: String, val publicKey: String)

    /** Addresses of an identity. */
    data class Addresses(
        val native: String,
        val publicUrl: String?,
        val publicAliases: List<String>,
        val email: String?,
    )

    data class Receipt(
        val createdAt: Long,
        val sig: String,
    )

    /** Whole-file document. */
    data class Document(val identities: List<Identity>, val main: String?)

    /** True once the store file exists. */
    val exists: Boolean get() = file.isFile

    /**
     * Results are cached after the first read, so later edits to the file by anything other than
     * this instance are not seen. A missing file yields an empty document, and that empty document
     * is cached too.
     */
    fun load(): Document {
        synchronized(lock) {
            cached?.let { return it }
            if (!file.isFile) {
                return Document(emptyList(), null).also { cached = it }
            }
            // If the file fails to parse or has the wrong magic or version, this throws and
            // nothing is cached, so the next call reads the file again.
            return fromJson(String(sealer.open(file.readBytes()), Charsets.UTF_8))
                .also { cached = it }
        }
    }

    fun identities(): List<Identity> = load().identities

    fun get(name: String): Identity? {
        // Names are normalized before lookup, so "get" matches what "put" stored under the
        // normalized name.
        val n = NameRules.normalize(name)
        return load().identities.firstOrNull { it.name == n }
    }

    /** The main identity, falling back to the first claimed, then to the first. */
    fun main(): Identity? {
        val d = load()
        // Fallback order is the stored main, then the first claimed identity, then the first
        // identity. An empty store gives null.
        return d.main?.let { m -> d.identities.firstOrNull { it.name == m } }
            ?: d.identities.firstOrNull { it.claimed }
            ?: d.identities.firstOrNull()
    }

    /** Marks [name] main. The name must already be in the store. */
    fun setMain(name: String) = mutate { d ->
        val n = NameRules.normalize(name)
        require(d.identities.any { it.name == n }) { "unknown name $name" }
        d.copy(main = n)
    }

    /** Upserts an identity by normalized name; it becomes main if none is set. */
    fun put(identity: Identity) = mutate { d ->
        val n = NameRules.normalize(identity.name)
        val stored = identity.copy(name = n)
        val others = d.identities.filterNot { it.name == n }
        // An existing entry is replaced at its current index, keeping list order. A new name is
        // appended. When idx is -1, others is the whole list unchanged.
        val idx = d.identities.indexOfFirst { it.name == n }
        val next = if (idx == -1) others + stored
        else d.identities.toMutableList().also { it[idx] = stored }
        // An existing main is never overridden here. The first identity put into an empty store
        // becomes main.
        d.copy(identities = next, main = d.main ?: n)
    }

    /** Removes a held identity. */
    fun remove(name: String) = mutate { d ->
        val n = NameRules.normalize(name)
        val next = d.identities.filterNot { it.name == n }
        // Main is cleared if it named the removed identity, so main() falls back. Removing an
        // unknown name rewrites the file unchanged.
        val main = d.main?.takeIf { m -> next.any { it.name == m } }
        d.copy(identities = next, main = main)
    }

    // -- internals --

    private fun mutate(fn: (Document) -> Document) {
        synchronized(lock) {
            // The function runs under the lock, so the read-modify-write cannot interleave with
            // another call on this instance.
            val next = fn(load())
            save(next)
            // The cache is updated only after save returns. If save throws, the cache still holds
            // the previous document.
            cached = next
        }
    }

    private fun save(document: Document) {
        val plaintext = toJson(document).toByteArray(Charsets.UTF_8)
        val sealed = sealer.seal(plaintext)
        file.parentFile?.mkdirs()
        // Write to a sibling temp file then rename, so a crash mid-write can't
        // truncate the identity store.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(sealed)
        // renameTo may fail when the target already exists, so the target is deleted and the
        // rename retried once.
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) throw IOException("could not write identity store")
        }
    }

    private val lock = Any()
    private var cached: Document? = null

    companion object {
        /** `wildroot-identities` schema version we read/write. */
        const val VERSION = 1
        const val MAGIC = "wildroot-identities"

        /** Known key purposes. */
        val PURPOSES = listOf("nostr", "dns", "mail")

        fun identityToJson(id: Identity): JSONObject {
            val o = JSONObject()
            o.put("name", id.name)
            // "v", "derivation" and "savedAt" are written but never read back by identityFromJson
            // or fromJson.
            o.put("v", 2)
            o.put("derivation", "hns-control-v1")
            o.put("secretKey", id.secretKey)
            o.put("publicKey", id.publicKey)
            o.put("epoch", id.epoch)
            id.receipt?.let {
                o.put(
                    "receipt",
                    JSONObject().put("createdAt", it.createdAt).put("sig", it.sig),
                )
            }
            if (id.keys.isNotEmpty()) {
                val keys = JSONObject()
                for ((purpose, kp) in id.keys) {
                    keys.put(
                        purpose,
                        JSONObject().put("secretKey", kp.secretKey).put("publicKey", kp.publicKey),
                    )
                }
                o.put("keys", keys)
            }
            id.issuedBy?.let { o.put("issuedBy", it) }
            id.expiresAt?.let { o.put("expiresAt", it) }
            id.claimedAt?.let { o.put("claimedAt", it) }
            id.state?.let { o.put("state", it) }
            id.addresses?.let { a ->
                val addrs = JSONObject().put("native", a.native)
                a.publicUrl?.let { addrs.put("public_url", it) }
                // public_aliases is always written, even when the list is empty.
                addrs.put("public_aliases", JSONArray(a.publicAliases))
                a.email?.let { addrs.put("email", it) }
                o.put("addresses", addrs)
            }
            id.mailAddress?.let { o.put("mailAddress", it) }
            if (id.credentials.isNotEmpty()) {
                val creds = JSONObject()
                for ((svc, cred) in id.credentials) creds.put(svc, cred.toJson())
                o.put("credentials", creds)
            }
            return o
        }

        fun identityFromJson(o: JSONObject): Identity {
            val r = o.optJSONObject("receipt")
            val receipt = r?.let {
                Receipt(createdAt = it.getLong("createdAt"), sig = it.getString("sig"))
            }
            val keys = mutableMapOf<String, KeyPair>()
            o.optJSONObject("keys")?.let { keysObj ->
                for (purpose in keysObj.keys()) {
                    // Non-object entries are skipped, as are key pairs where either half is
                    // missing or empty.
                    val kp = keysObj.optJSONObject(purpose) ?: continue
                    val secretKey = kp.optString("secretKey", "")
                    val publicKey = kp.optString("publicKey", "")
                    if (secretKey.isNotEmpty() && publicKey.isNotEmpty()) {
                        keys[purpose] = KeyPair(secretKey = secretKey, publicKey = publicKey)
                    }
                }
            }
            val addrs = o.optJSONObject("addresses")?.let { a ->
                val aliases = a.optJSONArray("public_aliases")?.let { ar ->
                    List(ar.length()) { ar.getString(it) }
                }.orEmpty()
                Addresses(
                    native = a.optString("native", o.getString("name")),
                    publicUrl = a.optString("public_url", "").ifEmpty { null },
                    publicAliases = aliases,
                    email = a.optString("email", "").ifEmpty { null },
                )
            }
            return Identity(
                name = o.getString("name"),
                secretKey = o.getString("secretKey"),
                publicKey = o.getString("publicKey"),
                epoch = o.optInt("epoch", 1),
                receipt = receipt,
                keys = keys,
                issuedBy = o.optString("issuedBy", "").ifEmpty { null },
                expiresAt = o.optString("expiresAt", "").ifEmpty { null },
                claimedAt = if (o.has("claimedAt")) o.getLong("claimedAt") else null,
                state = o.optString("state", "").ifEmpty { null },
                addresses = addrs,
                mailAddress = o.optString("mailAddress", "").ifEmpty { null },
                credentials = o.optJSONObject("credentials")?.let { co ->
                    val m = mutableMapOf<String, ServiceCredential>()
                    for (svc in co.keys()) co.optJSONObject(svc)?.let { m[svc] = ServiceCredential.fromJson(it) }
                    m
                }.orEmpty(),
            )
        }

        fun toJson(doc: Document): String {
            val o = JSONObject()
            o.put("magic", MAGIC)
            o.put("version", VERSION)
            o.put("savedAt", System.currentTimeMillis())
            doc.main?.let { o.put("main", it) }
            val arr = JSONArray()
            for (id in doc.identities) arr.put(identityToJson(id))
            o.put("identities", arr)
            return o.toString()
        }

        fun fromJson(text: String): Document {
            val o = JSONObject(text)
            require(o.optString("magic") == MAGIC) { "not an identity store" }
            // Only version 1 is accepted. A missing version reads as -1 and is rejected.
            require(o.optInt("version", -1) == VERSION) { "unknown identity store version" }
            // A missing identities array loads as an empty store.
            val arr = o.optJSONArray("identities") ?: JSONArray()
            val ids = List(arr.length()) { identityFromJson(arr.getJSONObject(it)) }
            // A main name that matches no stored identity is dropped, so the document never points
            // at an absent name.
            val main = o.optString("main", "").takeIf { it.isNotEmpty() }
                ?.takeIf { m -> ids.any { it.name == m } }
            return Document(ids, main)
        }
    }
}
