package one.hns.browser.core.crypto

/**
 * NIP-19 bech32-encoded Nostr keys: `npub1…` (x-only pubkey) and `nsec1…`
 * (secret key), both a 32-byte payload.
 */
object Nip19 {
    const val NPUB = "npub"
    const val NSEC = "nsec"

    fun encodeNpub(pub32: ByteArray): String = encodeKey(NPUB, pub32)
    fun encodeNsec(sec32: ByteArray): String = encodeKey(NSEC, sec32)

    /** Decode a bech32 string into (hrp, raw payload bytes). */
    fun decode(s: String): Pair<String, ByteArray> {
        val (hrp, data5) = Bech32.decode(s)
        // No padding on decode, so 52 groups give back exactly 32 bytes; the hrp is returned for
        // the caller to tell npub from nsec.
        return hrp to Bech32.convertBits(data5, 5, 8, false)
    }

    private fun encodeKey(hrp: String, key: ByteArray): String {
        require(key.size == 32) { "nip19: key must be 32 bytes" }
        // 32 bytes are 256 bits, which pad to 52 five-bit groups.
        return Bech32.encode(hrp, Bech32.convertBits(key, 8, 5, true))
    }
}
