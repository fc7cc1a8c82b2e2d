package one.hns.browser.core.storage

import one.hns.browser.core.crypto.Hex
import one.hns.browser.core.identity.Nip98

/** A [PinthisClient.Signer] that mints a NIP-98 header per request. */
class Nip98Signer(private val secret32: ByteArray) : PinthisClient.Signer {
    /**
     * The hex string is decoded here, so each request reuses the raw 32-byte secret.
     */
    constructor(secretHex: String) : this(Hex.decode(secretHex))

    /**
     * A new header is built for each call because it is tied to this URL, method and body.
     */
    override fun header(url: String, method: String, body: ByteArray?): String =
        Nip98.authorizationHeader(secret32, url, method, body)
}
