/*
 * Moves a name's identity between stored form and pasted text, which is either a JSON key file or
 * a bare nsec string. export writes the JSON, and parse reads it back into a Parsed value without
 * contacting anything. import then settles which name the secret really controls, using the
 * receipt check or a registry lookup, and merges the result with any stored copy before writing it
 * to the store. Callers run parse before import. Every secret, top-level or per role, passes
 * through decodeNsec.
 */
package one.hns.browser.core.identity

import java.security.NoSuchAlgorithmException
import one.hns.browser.core.crypto.Nip19
import one.hns.browser.core.crypto.Secp256k1
import org.json.JSONObject

/**
 * Key files for a name: `hns-identity-v1` (a full backup with the posting and mail keys)
 * and `hns-delegation-v1` (control of the domain only).
 */
object IdentityFile {

    const val BACKUP = "hns-identity-v1"
    const val DELEGATION = "hns-delegation-v1"

    data class Parsed(
        val format: String,
        /** Null when the file carries no valid name. */
        val name: String?,
        val secret: ByteArray,
        val epoch: Int?,
        val receipt: IdentityStore.Receipt?,
        val keys: Map<String, IdentityStore.KeyPair>,
        val issuedBy: String?,
        val expiresAt: String?,
    ) {
        /**
         * Recomputed on each access as the hex of the x-only public key of secret, so any npub in
         * the file is never read or trusted.
         */
        val publicKeyHex: String get() = ClaimFlow.hex(Secp256k1.pubkeyXOnly(secret))
    }

    /**
     * Export a name's identity. `delegation = true` produces an `hns-delegation-v1` file,
     * which leaves out the posting and mail keys.
     */
    fun export(id: IdentityStore.Identity, delegation: Boolean = false): String {
        // Keys are held as hex, so each secret and public key is converted to raw-hex text first
        // and then bech32-encoded through Nip19.
        val secret = ClaimFlow.hex(id.secretKey)
        val nsec = Nip19.encodeNsec(secret)
        val npub = Nip19.encodeNpub(ClaimFlow.hex(id.publicKey))

        val json = JSONObject()
        json.put("format", if (delegation) DELEGATION else BACKUP)
        json.put("kind", if (delegation) "delegation" else "backup")
        json.put(
            "note",
            if (delegation) {
                "Whoever holds this file controls this domain (its records and what it points at). " +
                    "It does not include the posting or mail keys."
            } else {
                "Whoever holds this file controls this name AND can post, read mail and act as it. " +
                    "Keep it private. There is no other copy of these keys."
            },
        )
        json.put("name", id.name)
        json.put("npub", npub)
        json.put("nsec", nsec)
        // Written even when the identity has one; parse reads a missing epoch back as null, which
        // sends import to the registry.
        json.put("epoch", id.epoch)
        id.receipt?.let {
            // The receipt is written in camelCase, while parse also accepts created_at.
            json.put("receipt", JSONObject().put("createdAt", it.createdAt).put("sig", it.sig))
        }
        // Posting and mail keys are for content, not control, so a delegation never carries them.
        if (!delegation && id.keys.isNotEmpty()) {
            val keys = JSONObject()
            for ((role, kp) in id.keys) {
                keys.put(
                    role,
                    JSONObject()
                        .put("nsec", Nip19.encodeNsec(ClaimFlow.hex(kp.secretKey)))
                        .put("npub", Nip19.encodeNpub(ClaimFlow.hex(kp.publicKey))),
                )
            }
            json.put("keys", keys)
        }
        id.issuedBy?.let { json.put("issuedBy", it) }
        id.expiresAt?.let { json.put("expiresAt", it) }
        return json.toString(2)
    }

    /** Parse pasted text. Accepts a bare `nsec`, an `hns-identity-v1` file, or an `hns-delegation-v1` file. */
    fun parse(textRaw: String): Parsed {
        val text = textRaw.trim()
        if (text.isEmpty()) throw IllegalArgumentException("Paste a key or the contents of a key file.")

        // The '{' test keeps JSON text that happens to start with nsec1 away from this branch. A
        // bare key yields a Parsed with no name, epoch or receipt, so import always has to resolve
        // it through the registry.
        if (text.startsWith("nsec1", ignoreCase = true) && !text.contains('{')) {
            return Parsed("nsec", null, decodeNsec(text), null, null, emptyMap(), null, null)
        }

        val json = try {
            JSONObject(text)
        } catch (_: Exception) {
            throw IllegalArgumentException("That is not a key file: expected an nsec1… key or JSON.")
        }
        val format = json.optString("format", "")
        // Only an exact match on one of the two constants is accepted; a file with no format field
        // reports the empty string.
        if (format != BACKUP && format != DELEGATION) {
            throw IllegalArgumentException("Unknown key file format '$format'.")
        }
        val nsec = json.optString("nsec", "")
        if (nsec.isEmpty()) throw IllegalArgumentException("The key file has no nsec.")
        val secret = decodeNsec(nsec)

        val keys = mutableMapOf<String, IdentityStore.KeyPair>()
        json.optJSONObject("keys")?.let { obj ->
            for (role in obj.keys()) {
                // A bad role entry is skipped instead of failing the parse, unlike the top-level
                // nsec, which throws. Each role's public key is rederived from its secret rather
                // than taken from its npub.
                val entry = obj.optJSONObject(role) ?: continue
                val roleNsec = entry.optString("nsec", "")
                if (roleNsec.isEmpty()) continue
                val s = try { decodeNsec(roleNsec) } catch (_: Exception) { continue }
                keys[role] = IdentityStore.KeyPair(ClaimFlow.hex(s), ClaimFlow.hex(Secp256k1.pubkeyXOnly(s)))
            }
        }

        val receipt = json.optJSONObject("receipt")?.let { r ->
            // Accept both `createdAt` and `created_at`.
            val createdAt = if (r.has("createdAt")) r.optLong("createdAt") else r.optLong("created_at", 0)
            val sig = r.optString("sig", "")
            // A receipt counts only with a positive time and a non-empty sig. Otherwise it is
            // null, which forces the registry path in import.
            if (createdAt > 0 && sig.isNotEmpty()) IdentityStore.Receipt(createdAt, sig) else null
        }

        // A name NameRules rejects becomes null instead of an error: "Foo.Bar" normalises to
        // "foo.bar", but "single" has one label and becomes null.
        val name = json.optString("name", "").ifEmpty { null }
            ?.let { runCatching { NameRules.normalize(it) }.getOrNull() }
        // A non-numeric epoch comes back from optInt as 0, not null.
        val epoch = if (json.has("epoch")) json.optInt("epoch") else null

        return Parsed(
            format = format,
            name = name,
            secret = secret,
            epoch = epoch,
            receipt = receipt,
            keys = keys,
            issuedBy = json.optString("issuedBy", "").ifEmpty { null },
            expiresAt = json.optString("expiresAt", "").ifEmpty { null },
        )
    }

    /**
     * Turn a parsed file into a stored identity, verifying the binding rather than trusting
     * the file's own claim about what it controls.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun import(parsed: Parsed, store: IdentityStore, registry: RegistryClient): IdentityStore.Identity {
        val pub = parsed.publicKeyHex
        var name = parsed.name
        var epoch = parsed.epoch
        var receipt = parsed.receipt

        // With all three present, only the local receipt check runs and the registry is never
        // called.
        if (name == null || receipt == null || epoch == null) {
            // Name, epoch or receipt missing. Ask the registry which name, if any, the key is really bound to.
            val bindings = try {
                registry.lookup(listOf(pub))
            } catch (e: Exception) {
                throw IllegalStateException("Could not ask the registry which name this key holds (${e.message}).")
            }
            // The first binding wins. It must have the same key in any letter case, carry a
            // receipt, match the file's name when one was given, and pass the receipt check. Its
            // name, epoch and receipt then replace whatever the file held.
            val mine = bindings.firstOrNull {
                it.pubkey.equals(pub, ignoreCase = true) && it.receipt != null &&
                    (name == null || it.name == name) &&
                    ClaimReceipt.verify(it.name, it.epoch, pub, it.receipt.createdAt, it.receipt.sig)
            }
            if (mine == null) {
                throw IllegalArgumentException(
                    if (name == null) "This key does not control any name the registry knows of."
                    else "The registry does not confirm that this key controls $name.",
                )
            }
            name = mine.name
            epoch = mine.epoch
            receipt = mine.receipt
        } else if (!ClaimReceipt.verify(name, epoch, pub, receipt.createdAt, receipt.sig)) {
            throw IllegalArgumentException("The key file's receipt does not match its key and name.")
        }

        val existing = store.get(name)
        // Stored keys go in first and the file's keys overwrite them by role. For example, stored
        // {post, mail} plus file {post} gives the file's post key and the stored mail key.
        val mergedKeys = LinkedHashMap<String, IdentityStore.KeyPair>().apply {
            existing?.keys?.let { putAll(it) }
            putAll(parsed.keys)
        }
        // issuedBy and expiresAt prefer the file. State, addresses, mail address, credentials and
        // claimedAt come from the stored identity. A first import gets the current time in seconds
        // and state "imported".
        val identity = IdentityStore.Identity(
            name = name,
            secretKey = ClaimFlow.hex(parsed.secret),
            publicKey = pub,
            epoch = epoch,
            receipt = receipt,
            keys = mergedKeys,
            issuedBy = parsed.issuedBy ?: existing?.issuedBy,
            expiresAt = parsed.expiresAt ?: existing?.expiresAt,
            claimedAt = existing?.claimedAt ?: (System.currentTimeMillis() / 1000),
            state = existing?.state ?: "imported",
            addresses = existing?.addresses,
            mailAddress = existing?.mailAddress,
            credentials = existing?.credentials.orEmpty(),
        )
        store.put(identity)
        return identity
    }

    /**
     * Trims the input, then requires the "nsec" prefix tag, exactly 32 bytes, and a secret that
     * Secp256k1.isValidSecret accepts. Each failure is reported as an IllegalArgumentException
     * with a message meant for the user.
     */
    private fun decodeNsec(s: String): ByteArray {
        val dec = try {
            Nip19.decode(s.trim())
        } catch (_: Exception) {
            throw IllegalArgumentException("That nsec is not valid bech32.")
        }
        if (dec.first != "nsec") {
            throw IllegalArgumentException("Expected an nsec1… secret key, got '${dec.first}'.")
        }
        val bytes = dec.second
        if (bytes.size != 32 || !Secp256k1.isValidSecret(bytes)) {
            throw IllegalArgumentException("That secret key is not a valid key.")
        }
        return bytes
    }
}
