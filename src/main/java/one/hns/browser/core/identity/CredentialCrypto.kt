package one.hns.browser.core.identity

import java.math.BigInteger
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import one.hns.browser.core.crypto.Hkdf
import one.hns.browser.core.crypto.Secp256k1
import org.json.JSONObject

/**
 * Decrypts an `hns-*cred-v1` blob with just the control secret.
 *
 * The blob carries an ephemeral public key (`epk`); the holder of the control
 * secret recomputes the shared point from it and opens the deposit:
 *
 * ```
 * C_x = (secret · epk).x                                  32 bytes
 * K   = HKDF(ikm = C_x, salt = scheme, info = address, L = 32)
 * pt  = AES-256-GCM-decrypt(K, nonce, ct, aad = "<scheme>|<address>")
 * ```
 *
 * `scheme` doubles as the HKDF salt **and** the AAD prefix, which is why the
 * blob carries it: the client decrypts from the blob alone, with no scheme
 * table of its own.
 */
object CredentialCrypto {

    private const val ALG = "ecies-secp256k1-aesgcm"

    const val SCHEME_MAIL = "hns-mailcred-v1"
    const val SCHEME_BLUESKY = "hns-bskycred-v1"
    const val SCHEME_FEDIVERSE = "hns-fedicred-v1"

    /** The schemes this client accepts. Anything else is refused. */
    private val KNOWN = setOf(SCHEME_MAIL, SCHEME_BLUESKY, SCHEME_FEDIVERSE)

    /** What [open] returns: the scheme, the address, and the opened plaintext. */
    data class Opened(val scheme: String, val address: String, val plaintext: String)

    /**
     * Decrypt [blobJson]. [controlSecret] is the 32-byte control scalar.
     * Throws [IllegalArgumentException] for anything the caller should show as
     * "this deposit is malformed or opens under a different key".
     */
    fun open(controlSecret: ByteArray, blobJson: String): Opened {
        // Any parse failure becomes IllegalArgumentException, so callers handle one error type.
        val b = try { JSONObject(blobJson) }
        catch (e: Exception) { throw IllegalArgumentException("credential blob is not JSON") }
        // A missing "v" reads as -1, so a blob without a version is refused, as is any version
        // other than 1.
        if (b.optInt("v", -1) != 1 || b.optString("alg") != ALG) {
            throw IllegalArgumentException("unrecognized credential blob")
        }
        val address = b.optString("addr", "").ifEmpty { throw IllegalArgumentException("credential blob has no address") }
        // salt comes FROM the blob, but only an allow-listed scheme is honoured
        // — reject before deriving anything.
        val scheme = b.optString("s", SCHEME_MAIL)
        // A blob with no "s" is opened as the mail scheme.
        if (scheme !in KNOWN) throw IllegalArgumentException("unknown credential scheme: $scheme")

        // The secret is checked before the multiplication, so a bad scalar never reaches the curve
        // math.
        require(Secp256k1.isValidSecret(controlSecret)) { "bad control secret" }
        // An absent or empty "epk" decodes to zero bytes, which decompress refuses on length.
        val epk = decompress(hex(b.optString("epk", "")))

        // ECDH: C = v · R.
        val shared = Secp256k1.mul(BigInteger(1, controlSecret), epk)
        // A point at infinity has no x coordinate to feed HKDF.
        if (shared.isInfinity) throw IllegalArgumentException("degenerate shared point")
        val cx = shared.xBytes()

        val prk = Hkdf.extract(scheme.toByteArray(Charsets.UTF_8), cx)
        val key = Hkdf.expand(prk, address.toByteArray(Charsets.UTF_8), 32)

        val nonce = Base64.getDecoder().decode(b.optString("nonce", ""))
        val ct = Base64.getDecoder().decode(b.optString("ct", ""))
        // GCM takes a 12-byte nonce, and a 16-byte tag ends ct, so ct must hold at least one byte
        // of plaintext. A malformed Base64 string throws IllegalArgumentException.
        require(nonce.size == 12 && ct.size > 16) { "ciphertext too short" }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // Binds scheme and address: changing either in the blob makes the tag fail.
        cipher.updateAAD("$scheme|$address".toByteArray(Charsets.UTF_8))
        val pt = try {
            cipher.doFinal(ct) // throws on a bad tag
        } catch (e: Exception) {
            // Wrong key and tampering look the same to GCM, so both get one message.
            throw IllegalArgumentException("credential blob did not decrypt (wrong key or tampered)")
        }
        return Opened(scheme, address, String(pt, Charsets.UTF_8))
    }

    /** SEC1 compressed → point. A 0x03 prefix takes the negation of the lifted point. */
    private fun decompress(bytes: ByteArray): Secp256k1.Point {
        // 33 bytes: one prefix byte plus the 32-byte x.
        if (bytes.size != 33 || (bytes[0] != 2.toByte() && bytes[0] != 3.toByte())) {
            throw IllegalArgumentException("bad ephemeral key")
        }
        val x = bytes.copyOfRange(1, 33)
        val lifted = Secp256k1.liftX(x) ?: throw IllegalArgumentException("ephemeral key not on curve")
        return if (bytes[0] == 2.toByte()) lifted else lifted.negate()
    }

    private fun hex(s: String): ByteArray {
        // An odd length or a non-hex character is refused. "0aFF" gives [0x0A, 0xFF]; 0xFF becomes
        // -1 as a signed byte.
        require(s.length % 2 == 0 && s.matches(Regex("^[0-9a-fA-F]*$"))) { "bad hex" }
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
