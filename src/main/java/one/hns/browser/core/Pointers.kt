package one.hns.browser.core

import java.net.URI
import java.util.Base64

object Pointers {
    sealed class Pointer {
        abstract val kind: String
        abstract val id: String
        open val path: String get() = ""
        /**
         * An empty path renders as "/", so Ipfs("x") shows as "ipfs x/" and Ipfs("x", "/a") as
         * "ipfs x/a".
         */
        fun show(): String = "$kind $id" + (if (path.isEmpty()) "/" else path)

        data class Ipfs(val cid: String, override val path: String = "") : Pointer() {
            override val kind get() = "ipfs"
            override val id get() = cid
        }

        data class Ipns(val key: String, override val path: String = "") : Pointer() {
            override val kind get() = "ipns"
            override val id get() = key
        }

        data class Bittorrent(val key: String, val mutable: Boolean) : Pointer() {
            override val kind get() = "bittorrent"
            override val id get() = key
        }

        data class Hyper(val key: String) : Pointer() {
            override val kind get() = "hyper"
            override val id get() = key
        }

        data class Arweave(val txid: String) : Pointer() {
            override val kind get() = "arweave"
            override val id get() = txid
        }
    }

    /**
     * These must equal the `kind` values of the Pointer subclasses, not the TXT tags: "bt" parses
     * to "bittorrent" and "ar" to "arweave".
     */
    val PRECEDENCE = listOf("ipfs", "ipns", "bittorrent", "hyper", "arweave")

    // Validators for decentralization pointers carried in TXT records.
    // IPFS CID, v0 or v1 (charset and length only).
    val CID_RE = Regex("^(Qm[1-9A-HJ-NP-Za-km-z]{44}|b[a-z2-7]{58,110})$")
    // IPNS name: base36 `k…`, base32 `b…`, or base58 `12D3…`/`Qm…`.
    val IPNS_RE = Regex("^(k[0-9a-z]{48,110}|b[a-z2-7]{50,110}|12D3[1-9A-HJ-NP-Za-km-z]{40,50}|Qm[1-9A-HJ-NP-Za-km-z]{44})$")
    /**
     * 40 hex chars is an immutable infohash and 64 is a mutable public key. The lengths never
     * overlap, so the order of the checks doesn't matter.
     */
    val BT_INFOHASH_RE = Regex("^[a-f0-9]{40}$", RegexOption.IGNORE_CASE)
    val BT_PUBKEY_RE = Regex("^[a-f0-9]{64}$", RegexOption.IGNORE_CASE)
    val HYPER_KEY_RE = Regex("^([a-f0-9]{64}|[ybndrfg8ejkmcpqxot1uwisza345h769]{52})$", RegexOption.IGNORE_CASE)
    /**
     * 43 unpadded base64url chars carry 258 bits, enough for 32 bytes with 2 spare bits.
     */
    val ARTX_RE = Regex("^[A-Za-z0-9_-]{43}$")

    // Origin directive tag + byte cap (a `car=` directive rides the TXT pointer).
    const val DNSLINK_PREFIX = "_dnslink"
    const val ORIGIN_TAG = "car"
    /**
     * The cap counts UTF-8 bytes, not chars.
     */
    const val ORIGIN_MAX_BYTES = 480

    /** A valid tx-id decodes to the canonical 32 raw bytes AND round-trips the
     *  given string exactly — rejecting non-canonical variants. */
    fun isCanonicalTxid(id: String): Boolean {
        if (!ARTX_RE.matches(id)) return false
        val raw = try {
            Base64.getUrlDecoder().decode(id)
        } catch (_: Exception) {
            return false
        }
        // Anything that isn't exactly 32 raw bytes is rejected.
        if (raw.size != 32) return false
        // Re-encoding rejects strings whose last char sets the 2 spare bits, since several such
        // strings decode to the same 32 bytes.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw) == id
    }

    /** Join + trim TXT strings out of a list of DNS answers. */
    fun txtStringsFrom(answers: List<DnsCodec.DnsRecord>): List<String> =
        answers.filter { it.type == DnsCodec.TYPE_TXT && it.txt != null }
            .map { it.txt!!.joinToString("").trim() }
            .filter { it.isNotEmpty() }

    /** A canonical `kind=id` decentralization pointer, or null if it doesn't match a
     *  known kind+form. Kind is case-insensitive; the id is used as-is, except
     *  bt and hyper keys, which are lowercased. */
    fun parsePointer(value: String?): Pointer? {
        val raw = (value ?: "").trim()
        val eq = raw.indexOf('=')
        // This rejects both a missing '=' and an empty kind such as "=abc".
        if (eq <= 0) return null
        val kind = raw.substring(0, eq).lowercase()
        // The id is everything after the first '=', so an id that itself contains '=' fails every
        // validator.
        val id = raw.substring(eq + 1).trim()
        if (id.isEmpty()) return null
        return when (kind) {
            "ipfs"  -> if (CID_RE.matches(id)) Pointer.Ipfs(id) else null
            "ipns"  -> if (IPNS_RE.matches(id)) Pointer.Ipns(id) else null
            "bt"    -> when {
                // Lowercasing makes keys differing only in case compare equal in mergePointers.
                BT_INFOHASH_RE.matches(id) -> Pointer.Bittorrent(id.lowercase(), false)
                BT_PUBKEY_RE.matches(id)   -> Pointer.Bittorrent(id.lowercase(), true)
                else -> null
            }
            "hyper" -> if (HYPER_KEY_RE.matches(id)) Pointer.Hyper(id.lowercase()) else null
            "ar"    -> if (isCanonicalTxid(id)) Pointer.Arweave(id) else null
            else -> null
        }
    }

    /** First decentralization pointer among the TXT strings by kind precedence
     *  (ipfs > ipns > bittorrent > hyper > arweave). Duplicates collapse to the
     *  first valid. */
    fun pointerFrom(strings: List<String>): Pointer? {
        val byKind = HashMap<String, Pointer>()
        for (s in strings) {
            val p = parsePointer(s) ?: continue
            // Precedence is applied only after every string is read. ["ipns=k…", "ipfs=Qm…"]
            // yields the ipfs pointer.
            byKind.putIfAbsent(p.kind, p)           // first valid wins within a kind
        }
        return PRECEDENCE.firstNotNullOfOrNull { byKind[it] }
    }

    /** A bounded, https-only `car=<origin>` directive (carried, never followed
     *  here) — null for anything else. */
    fun parseOrigin(value: String?): String? {
        val raw = (value ?: "").trim()
        if (!raw.lowercase().startsWith("$ORIGIN_TAG=")) return null
        val origin = raw.substring(ORIGIN_TAG.length + 1).trim()   // drop "car="
        if (origin.isEmpty()) return null
        // The size cap is checked before URI parsing ever sees the string.
        if (origin.toByteArray(Charsets.UTF_8).size > ORIGIN_MAX_BYTES) return null
        return try {
            val uri = URI(origin)
            if (uri.scheme?.lowercase() != "https" || uri.host.isNullOrEmpty()) null
            else uri.toString()
        } catch (_: Exception) { null }
    }

    /** First origin (`car=`) directive among the TXT strings. */
    fun originFrom(strings: List<String>): String? =
        strings.firstNotNullOfOrNull { parseOrigin(it) }

    // ── Plain DNSLink (the regular web) ───────────────────────────────────────
    // `_dnslink` TXT carrying `dnslink=/ipfs/<cid>[/path]` (or /ipns/).
    private val DNSLINK_RE =
        Regex("^dnslink=/(ipfs|ipns)/([^/\\s]+)(/.*)?$", RegexOption.IGNORE_CASE)

    /** A canonical `dnslink=` pointer, or null if it doesn't match a known form. */
    fun parseDnslink(value: String?): Pointer? {
        val raw = (value ?: "").trim()
        val m = DNSLINK_RE.find(raw) ?: return null
        val kind = m.groupValues[1].lowercase()
        val id = m.groupValues[2]
        var tail = m.groupValues[3]
        // A missing tail and a bare "/" both become "", so "/ipfs/<cid>" and "/ipfs/<cid>/"
        // compare equal in mergePointers.
        if (tail.isEmpty() || tail == "/") tail = ""
        return when (kind) {
            "ipfs" -> if (CID_RE.matches(id)) Pointer.Ipfs(id, tail) else null
            "ipns" -> if (IPNS_RE.matches(id)) Pointer.Ipns(id, tail) else null
            else -> null
        }
    }

    /** First `dnslink=` pointer among the TXT strings at `_dnslink.<host>`. */
    fun dnslinkPointerFrom(strings: List<String>): Pointer? =
        strings.firstNotNullOfOrNull { parseDnslink(it) }

    // ── Combine the authenticated direct pointer with the DNSLink pointer ─────
    data class Merge(val pointer: Pointer?, val dnslink: Boolean, val conflict: Pair<Pointer, Pointer>?)

    /** The DNSLink pointer either corroborates the direct pointer or stands in
     *  when there is no direct one. A conflict between the two -> render nothing. */
    fun mergePointers(direct: Pointer?, dnslink: Pointer?): Merge = when {
        direct == null && dnslink == null -> Merge(null, false, null)
        dnslink == null -> Merge(direct, false, null)
        direct == null -> Merge(dnslink, true, null)
        /**
         * Direct pointers from parsePointer always have an empty path, so a DNSLink with a path
         * never corroborates one.
         */
        direct.kind == dnslink.kind && direct.id == dnslink.id
                && direct.path == dnslink.path ->
            Merge(direct, true, null)
        else -> Merge(null, false, direct to dnslink)  // conflicting dnslink: fail closed
    }
}
