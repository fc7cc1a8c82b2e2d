/*
 * Signs and verifies BIP-340 Schnorr signatures over secp256k1, with point arithmetic done by
 * Secp256k1. sign derives the x-only public key and a deterministic nonce from the masked secret,
 * the key and the message. It flips d and k so both points have even Y, then checks its own result
 * through verify. verify recomputes R = sG − eP and accepts only when R is finite, has even Y and
 * matches the signature's x-coordinate.
 */
package one.hns.browser.core.crypto

import java.math.BigInteger
import java.security.MessageDigest

/**
 * BIP-340 Schnorr signatures over secp256k1 (x-only keys, tagged-hash
 * challenge).
 *
 * [sign] always emits **even-Y effective keys** (negating the secret when
 * `dG` has odd Y) so the x-only pubkey alone recovers the parity — no
 * parity byte is ever needed for verification. Self-verifies before
 * returning.
 *
 * Side-channel note: the secp256k1 scalar arithmetic is BigInteger
 * (variable-time, not constant-time).
 */
object Schnorr {
    private val P = Secp256k1.P
    private val N = Secp256k1.N

    fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (p in parts) md.update(p)
        return md.digest()
    }

    fun taggedHash(tag: String, vararg data: ByteArray): ByteArray {
        val tagHash = sha256(tag.toByteArray(Charsets.UTF_8))
        // The tag digest is prefixed twice, giving SHA256(SHA256(tag) || SHA256(tag) || data).
        return sha256(tagHash, tagHash, *data)
    }

    fun sign(msg: ByteArray, secret: ByteArray, auxRand: ByteArray): ByteArray {
        require(secret.size == 32 && auxRand.size == 32) { "schnorr: bad key or aux size" }

        var d = BigInteger(1, secret)
        // The secret scalar must lie in 1 to N−1.
        require(d.signum() > 0 && d < N) { "schnorr: secret out of range" }

        val point = Secp256k1.mul(d, Secp256k1.G)
        // Negating d mirrors the point to the even-Y one with the same x, so px stays valid.
        if (!point.hasEvenY()) d = N - d
        val px = point.xBytes()

        // XORing the secret with the aux hash makes the nonce depend on both values.
        val t = d.toBytes32() xor taggedHash("BIP0340/aux", auxRand)
        val nonceHash = taggedHash("BIP0340/nonce", t, px, msg)
        var k = BigInteger(1, nonceHash).mod(N)
        check(k.signum() != 0) { "schnorr: zero nonce" }

        var r = Secp256k1.mul(k, Secp256k1.G)
        // r is not negated here because only its x-coordinate is used afterwards, and negation
        // leaves x unchanged.
        if (!r.hasEvenY()) k = N - k
        val rx = r.xBytes()

        val e = BigInteger(1, taggedHash("BIP0340/challenge", rx, px, msg)).mod(N)
        // s = k + e·d mod N, which lets verify rebuild R as sG − eP.
        val s = (k + e * d).mod(N)

        val sig = rx + s.toBytes32()
        // If the signature fails its own verification, this throws IllegalStateException instead
        // of returning it.
        check(verify(msg, px, sig)) { "schnorr: self-verification failed" }
        return sig
    }

    fun verify(msg: ByteArray, pubkeyX: ByteArray, sig: ByteArray): Boolean {
        if (pubkeyX.size != 32 || sig.size != 64) return false
        val p = Secp256k1.liftX(pubkeyX) ?: return false
        val rBytes = sig.copyOfRange(0, 32)
        val sBytes = sig.copyOfRange(32, 64)

        // r must be below P and s below N; anything out of range is rejected before any point
        // math.
        if (BigInteger(1, rBytes) >= P) return false
        val s = BigInteger(1, sBytes)
        if (s >= N) return false

        val e = BigInteger(1, taggedHash("BIP0340/challenge", rBytes, pubkeyX, msg)).mod(N)
        val sG = Secp256k1.mul(s, Secp256k1.G)
        val eP = Secp256k1.mul(e, p)
        val r = Secp256k1.add(sG, eP.negate())

        if (r.isInfinity) return false
        if (!r.hasEvenY()) return false
        return r.x == BigInteger(1, rBytes)
    }

    /**
     * The output takes the receiver's size, so other must be at least as long; both inputs here
     * are 32 bytes.
     */
    private infix fun ByteArray.xor(other: ByteArray): ByteArray {
        val out = ByteArray(size)
        for (i in indices) out[i] = (this[i].toInt() xor other[i].toInt()).toByte()
        return out
    }
}
