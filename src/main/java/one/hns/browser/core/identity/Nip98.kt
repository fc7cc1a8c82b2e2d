package one.hns.browser.core.identity

import one.hns.browser.core.crypto.Hex
import one.hns.browser.core.crypto.Schnorr
import java.security.SecureRandom
import java.util.Base64

/** Client side of NIP-98 HTTP auth: builds the `Authorization` header value. */
object Nip98 {

    /** Scheme prefix of a NIP-98 authorization. */
    const val SCHEME = "Nostr "

    /** NIP-98 event kind. */
    const val KIND = 27235

    private val defaultRandom = SecureRandom()

    /**
     * The `Authorization` header value for [method] + [url], optionally binding the raw
     * [body] by sha256 (the `payload` tag). [clock] supplies the event timestamp.
     */
    fun authorizationHeader(
        secret32: ByteArray,
        url: String,
        method: String,
        body: ByteArray?,
        clock: () -> Long = { System.currentTimeMillis() / 1000 },
        random: SecureRandom = defaultRandom,
    ): String {
        val event = event(
            secret32 = secret32,
            url = url,
            method = method,
            body = body,
            createdAt = clock(),
            random = random,
        )
        // Standard Base64 with padding, over the UTF-8 bytes of the signed JSON.
        return SCHEME + Base64.getEncoder()
            .encodeToString(event.toJson().toByteArray(Charsets.UTF_8))
    }

    /** The signed NIP-98 event itself (unencoded). */
    fun event(
        secret32: ByteArray,
        url: String,
        method: String,
        body: ByteArray?,
        createdAt: Long,
        random: SecureRandom = defaultRandom,
    ): NostrEvent {
        // Eight random bytes, hex-encoded to 16 characters, so two headers for the same URL,
        // method and second still get different event ids.
        val nonce = ByteArray(8).also(random::nextBytes)
        val tags = buildList {
            add(listOf("u", url))
            // Uppercased, so "get" and "GET" produce the same tag.
            add(listOf("method", method.uppercase()))
            add(listOf("nonce", Hex.encode(nonce)))
            // A null body omits the tag, but an empty array still gets one: the sha256 of zero
            // bytes.
            if (body != null) add(listOf("payload", Hex.encode(Schnorr.sha256(body))))
        }
        // The pubkey comes from the same secret, so the key-match check in sign always passes
        // here.
        return NostrEvent(
            pubkey = NostrEvent.pubkeyHex(secret32),
            createdAt = createdAt,
            kind = KIND,
            tags = tags,
            content = "",
        ).sign(secret32, random)
    }
}
