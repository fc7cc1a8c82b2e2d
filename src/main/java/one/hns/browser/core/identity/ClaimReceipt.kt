package one.hns.browser.core.identity

import one.hns.browser.core.crypto.Hex
import one.hns.browser.core.crypto.Schnorr

/**
 * A claim over HNS is one Nostr event.
 *
 * Tags: `v=hns1`, `d=hns:<name>`, `epoch=<n>`. Signed by the name's own key.
 */
object ClaimReceipt {

    /**
     * A kind in the 30000-39999 range: relays keep one event per pubkey, kind and d tag.
     */
    const val KIND = 30078
    const val VERSION = "hns1"

    // At least two labels, each 1-63 chars of a-z 0-9 hyphen, no leading or
    // trailing hyphen.
    private val LABEL = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")

    fun normalizeName(name: String): String {
        // "Example.COM." becomes "example.com". Only one trailing dot is removed.
        val lower = name.trim().lowercase().removeSuffix(".")
        val labels = lower.split('.')
        require(labels.size >= 2) { "claim: name needs at least two labels" }
        for (label in labels) {
            require(label.length in 1..63 && LABEL.matches(label)) {
                "claim: bad label '$label'"
            }
        }
        return labels.joinToString(".")
    }

    fun event(name: String, epoch: Int, pubkeyHex: String, createdAt: Long): NostrEvent =
        NostrEvent(
            pubkey = pubkeyHex,
            createdAt = createdAt,
            kind = KIND,
            tags = listOf(
                listOf("v", VERSION),
                listOf("d", "hns:${normalizeName(name)}"),
                listOf("epoch", epoch.toString()),
            ),
            content = "",
        )

    /** Returns `(created_at, signature_hex)` for a freshly-signed receipt. */
    fun sign(name: String, epoch: Int, secret: ByteArray, createdAt: Long): Pair<Long, String> {
        val ev = event(name, epoch, NostrEvent.pubkeyHex(secret), createdAt).sign(secret)
        return createdAt to ev.sig
    }

    /** Verify a receipt: id over the canonical form, then BIP-340. */
    fun verify(name: String, epoch: Int, pubkeyHex: String, createdAt: Long, sigHex: String): Boolean {
        val norm = normalizeName(name)
        val pk = pubkeyHex.lowercase()
        // These are the hex lengths of a 32-byte x-only key and a 64-byte signature. Anything else
        // fails before decoding.
        if (pk.length != 64 || sigHex.length != 128) return false
        val pub: ByteArray
        val sig: ByteArray
        try {
            pub = Hex.decode(pk)
            sig = Hex.decode(sigHex)
        } catch (_: IllegalArgumentException) {
            return false
        }
        // The id is rebuilt from the normalized name and the lowercased key, so casing in the
        // inputs does not change what is verified.
        val id = Hex.decode(event(norm, epoch, pk, createdAt).computeId())
        return Schnorr.verify(id, pub, sig)
    }
}
