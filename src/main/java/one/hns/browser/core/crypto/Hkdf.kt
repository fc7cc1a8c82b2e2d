package one.hns.browser.core.crypto

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/** RFC 5869 HKDF with HMAC-SHA256. */
object Hkdf {
    /** An empty salt acts as 32 zero bytes: HMAC pads any shorter key with zeros. */
    fun extract(salt: ByteArray, ikm: ByteArray): ByteArray = HKDFBytesGenerator(SHA256Digest()).extractPRK(salt, ikm)

    fun expand(prk: ByteArray, info: String, length: Int): ByteArray = expand(prk, info.toByteArray(Charsets.UTF_8), length)

    fun expand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        val g = HKDFBytesGenerator(SHA256Digest())
        g.init(HKDFParameters.skipExtractParameters(prk, info))
        return ByteArray(length).also { g.generateBytes(it, 0, length) }
    }
}
