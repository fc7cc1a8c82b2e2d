/*
 * Builds, signs and checks Nostr events that bind a normalized name and an epoch to a canonical
 * DID. canonicalDid validates the DID and rebuilds did:web values into one spelling. event wraps
 * that DID in a kind 30078 event with v, d, epoch and did tags and empty content. sign and verify
 * both rebuild the same event from their arguments, so a signature only checks out when every
 * field matches what was signed.
 */
package one.hns.browser.core.social

import java.net.URLDecoder
import java.security.SecureRandom
import kotlin.text.RegexOption
import one.hns.browser.core.crypto.Hex
import one.hns.browser.core.crypto.Schnorr
import one.hns.browser.core.identity.ClaimReceipt
import one.hns.browser.core.identity.NostrEvent

object AtprotoReceipt {
    const val KIND = 30078
    const val VERSION = "atproto1"
    /**
     * The 24 characters must be a-z or 2-7, matched case-sensitively, so an uppercase did:plc is
     * rejected rather than lowercased.
     */
    private val DID_PLC = Regex("^did:plc:[a-z2-7]{24}$")
    /**
     * IGNORE_CASE lets both %3A and %3a mark the port; its range is checked later.
     */
    private val AUTHORITY = Regex("^([a-z0-9.-]+)(?:%3A([0-9]{1,5}))?$", RegexOption.IGNORE_CASE)
    private val LABEL = Regex("^[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", RegexOption.IGNORE_CASE)

    // Normalizes a did:plc or did:web identifier, rejecting malformed domains, ports and path segments.
    fun canonicalDid(value: String): String {
        val input = value.trim()
        if (DID_PLC.matches(input)) return input
        require(input.startsWith("did:web:")) { "expected a canonical did:plc or did:web identifier" }
        // substring(8) drops "did:web:", so "did:web:example.com%3A8080:u" splits into
        // ["example.com%3A8080", "u"].
        val segments = input.substring(8).split(
            ':',
        )
        val authorityMatch = AUTHORITY.find(segments[0])
        requireNotNull(authorityMatch) {
            "did:web requires a domain and an optional percent-encoded port"
        }
        val host = authorityMatch.groupValues[1]
        val port = authorityMatch.groupValues[2]
        // An empty label, as in "a..b", fails LABEL; a host of only digits and dots is refused.
        require(
            host.length <= 253 &&
                host.split(
                    '.',
                ).all { label -> label.length <= 63 && LABEL.matches(label) } &&
                !host.matches(Regex("^[0-9.]+$")),
        ) { "did:web has an invalid domain" }
        if (port.isNotEmpty()) {
            // At most five digits, so toInt cannot overflow; 0 and 99999 fail the range.
            val number = port.toInt()
            require(number in 1..65535) { "did:web has an invalid port" }
        }
        val path =
            segments.drop(1).map { segment ->
                require(segment.isNotEmpty() && Regex("^(?:[A-Za-z0-9._~!$&'()*+,;=@-]|%[0-9A-Fa-f]{2})+$").matches(segment)) {
                    "did:web has an invalid path"
                }
                // Escaping "+" first keeps URLDecoder from turning it into a space.
                val decoded = URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8")
                require(
                    decoded != "." &&
                        decoded != ".." &&
                        !decoded.any { it <= ' ' || it.code == 127 || it in "/\\?#" },
                ) { "did:web has an invalid path" }
                // The decoded text is only checked; the segment is kept as written.
                segment
            }
        return "did:web:" +
            host.lowercase() +
            (if (port.isEmpty()) "" else "%3A" + port.toInt()) +
            if (path.isEmpty()) {
                ""
            } else {
                ":" + path.joinToString(":")
            }
    }

    fun event(
        name: String,
        epoch: Int,
        pubkeyHex: String,
        did: String,
        createdAt: Long,
    ): NostrEvent {
        val canonical = canonicalDid(did)
        // After canonicalDid, a ':' past the prefix can only start a path segment.
        require(
            !canonical.startsWith("did:web:") || !canonical.substring(8).contains(':'),
        ) {
            "did:web path bindings require atproto receipt version 2 and registry support"
        }
        return NostrEvent(
            pubkey = pubkeyHex,
            createdAt = createdAt,
            kind = KIND,
            tags = listOf(
            listOf("v", VERSION),
            listOf("d", "hns:atproto:${ClaimReceipt.normalizeName(name)}"),
            listOf("epoch", epoch.toString()),
            listOf("did", canonical.lowercase()),
        ),
            content = "",
        )
    }

    fun sign(
        name: String,
        epoch: Int,
        secret: ByteArray,
        did: String,
        createdAt: Long,
        random: SecureRandom = SecureRandom(),
    ): Pair<Long, String> =
        createdAt to
            event(name, epoch, NostrEvent.pubkeyHex(secret), did, createdAt)
                .sign(secret, random)
                .sig

    fun verify(
        name: String,
        epoch: Int,
        pubkeyHex: String,
        did: String,
        createdAt: Long,
        sigHex: String,
    ): Boolean {
        val publicKey = pubkeyHex.lowercase()
        // Lengths are checked before decoding: 32 bytes for the key and 64 for the signature, in
        // hex.
        if (publicKey.length != 64 || sigHex.length != 128) return false
        return try {
            val event = event(name, epoch, publicKey, did, createdAt)
            Schnorr.verify(
                Hex.decode(event.computeId()),
                Hex.decode(publicKey),
                Hex.decode(sigHex),
            )
        } catch (_: IllegalArgumentException) {
            false
        }
    }
}
