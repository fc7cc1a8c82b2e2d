package one.hns.browser.core.crypto

import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.hpke.HPKEContextWithEncapsulation
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/** RFC 9180 base mode, DHKEM(X25519, HKDF-SHA256) / HKDF-SHA256 / AES-128-GCM, sender side. */
object Hpke {
    class SenderContext internal constructor(private val ctx: HPKEContextWithEncapsulation) {
        /** The 32-byte ephemeral public key. */
        val enc: ByteArray get() = ctx.encapsulation
        fun seal(pt: ByteArray, aad: ByteArray): ByteArray = ctx.seal(aad, pt) // BouncyCastle takes the aad first
        fun export(exporterContext: ByteArray, length: Int): ByteArray = ctx.export(exporterContext, length)
    }

    /** [pkR] is the raw 32-byte key; a null [skE] draws a random ephemeral key. */
    fun setupBaseS(pkR: ByteArray, info: ByteArray, skE: ByteArray?): SenderContext {
        val hpke = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM128)
        val pk = hpke.deserializePublicKey(pkR)
        val ctx = if (skE == null) hpke.setupBaseS(pk, info)
            else X25519PrivateKeyParameters(skE).let { hpke.setupBaseS(pk, info, AsymmetricCipherKeyPair(it.generatePublicKey(), it)) }
        return SenderContext(ctx)
    }
}
