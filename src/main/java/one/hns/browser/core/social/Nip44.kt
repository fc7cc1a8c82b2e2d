/*
 * Encrypts and decrypts NIP-44 version 2 payloads. A caller first derives a conversation key from
 * its secret and the peer's x-only key. Each message then expands that key, with its 32-byte nonce
 * as HKDF info, into 76 bytes that supply the ChaCha20 key, the ChaCha20 nonce and the HMAC key.
 * encrypt prefixes a 2-byte length, pads, encrypts and appends an HMAC over nonce and ciphertext.
 * decrypt checks sizes and the MAC before decrypting, then checks the padding.
 */
package one.hns.browser.core.social

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import one.hns.browser.core.crypto.Hkdf
import one.hns.browser.core.crypto.Secp256k1
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/** NIP-44 v2: ChaCha20 with padding and HMAC-SHA256, keyed per message from a conversation key. */
object Nip44 {
    private const val VERSION = 2

    /** HKDF-extract(salt "nip44-v2", shared x of secret · peer). */
    fun conversationKey(secret: ByteArray, peerXOnly: ByteArray): ByteArray {
        require(Secp256k1.isValidSecret(secret)) { "nip44: bad secret" }
        // A peer key with no curve point for its x is refused here rather than failing inside the
        // multiplication.
        val peer = Secp256k1.liftX(peerXOnly) ?: throw IllegalArgumentException("nip44: peer pubkey is not on the curve")
        // Only the x of the shared point is kept, so both sides of a conversation reach the same
        // key.
        val shared = Secp256k1.mul(BigInteger(1, secret), peer)
        require(!shared.isInfinity) { "nip44: degenerate shared point" }
        return Hkdf.extract("nip44-v2".toByteArray(Charsets.UTF_8), shared.xBytes())
    }

    /**
     * The caller supplies the nonce; it is also the HKDF info, so reusing a nonce under the same
     * conversation key repeats the whole key set and keystream.
     */
    fun encrypt(plaintext: String, conversationKey: ByteArray, nonce: ByteArray): String {
        require(nonce.size == 32) { "nip44: nonce must be 32 bytes" }
        val text = plaintext.toByteArray(Charsets.UTF_8)
        // Length is counted in UTF-8 bytes, so an empty string is refused and the length always
        // fits the 2-byte prefix.
        require(text.size in 1..65535) { "nip44: plaintext must be 1..65535 bytes" }
        // Example: 5 bytes of text gives 2 + 32 = 34 bytes, with everything after the text left
        // zero.
        val padded = ByteArray(2 + paddedLen(text.size))
        padded[0] = (text.size ushr 8).toByte(); padded[1] = text.size.toByte()
        System.arraycopy(text, 0, padded, 2, text.size)
        val keys = Hkdf.expand(conversationKey, nonce, 76)
        val ct = chacha(keys, padded)
        // Layout: version byte, 32-byte nonce, ciphertext, 32-byte MAC, all base64-encoded.
        return Base64.getEncoder().encodeToString(byteArrayOf(VERSION.toByte()) + nonce + ct + mac(keys, nonce, ct))
    }

    fun decrypt(payload: String, conversationKey: ByteArray): String {
        // A leading '#' is refused before any base64 decoding.
        require(payload.isNotEmpty() && payload[0] != '#') { "nip44: unknown version" }
        // Bounds follow from the layout: the smallest data is 1 + 32 + 34 + 32 = 99 bytes, or 132
        // base64 characters; the largest is 1 + 32 + 65538 + 32 = 65603 bytes, or 87472
        // characters.
        require(payload.length in 132..87472) { "nip44: invalid payload size" }
        val data = Base64.getDecoder().decode(payload)
        require(data.size in 99..65603) { "nip44: invalid data size" }
        require(data[0].toInt() == VERSION) { "nip44: unknown version ${data[0]}" }
        val nonce = data.copyOfRange(1, 33)
        val ct = data.copyOfRange(33, data.size - 32)
        val keys = Hkdf.expand(conversationKey, nonce, 76)
        // The MAC is checked before anything is decrypted, so an altered payload stops here.
        require(MessageDigest.isEqual(mac(keys, nonce, ct), data.copyOfRange(data.size - 32, data.size))) { "nip44: invalid MAC" }
        val padded = chacha(keys, ct)
        val len = ((padded[0].toInt() and 0xff) shl 8) or (padded[1].toInt() and 0xff)
        // The stated length must give exactly the decrypted block's size, so a length that does
        // not match its padding fails.
        require(len > 0 && padded.size == 2 + paddedLen(len)) { "nip44: invalid padding" }
        return String(padded, 2, len, Charsets.UTF_8)
    }

    /** Length rounded up: 32 minimum, then 32-byte chunks up to 256, then an eighth of the next power of two. */
    private fun paddedLen(n: Int): Int {
        // Examples: n = 33 gives next 64, chunk 32, result 64; n = 300 gives next 512, chunk 64,
        // result 320.
        if (n <= 32) return 32
        val next = Integer.highestOneBit(n - 1) shl 1
        val chunk = if (next <= 256) 32 else next / 8
        return chunk * ((n - 1) / chunk + 1)
    }

    // keys: chacha key 0..32, chacha nonce 32..44, hmac key 44..76; the counter starts at 0.
    private fun chacha(keys: ByteArray, input: ByteArray): ByteArray {
        // A new engine per call starts the counter at 0; the same keystream XOR serves both
        // encrypting and decrypting, hence init(true) in both.
        val engine = ChaCha7539Engine()
        engine.init(true, ParametersWithIV(KeyParameter(keys, 0, 32), keys.copyOfRange(32, 44)))
        return ByteArray(input.size).also { engine.processBytes(input, 0, input.size, it, 0) }
    }

    /**
     * The MAC covers the nonce and the ciphertext, but not the version byte.
     */
    private fun mac(keys: ByteArray, nonce: ByteArray, ct: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keys, 44, 32, "HmacSHA256"))
        mac.update(nonce)
        return mac.doFinal(ct)
    }
}
