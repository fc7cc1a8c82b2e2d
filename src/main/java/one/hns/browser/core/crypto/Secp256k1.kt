package one.hns.browser.core.crypto

import java.math.BigInteger

/**
 * Minimal pure-Kotlin secp256k1 (Bitcoin / Nostr curve) implementation with exactly the
 * operations BIP-340 Schnorr needs:
 *
 *   - point addition / doubling (Jacobian coordinates, no per-op inversion)
 *   - scalar multiplication
 *   - BIP-340 x-only public key from a secret
 *   - BIP-340 `lift_x` (recover even-Y point from a 32-byte x)
 *
 * Uses [BigInteger] field arithmetic. This is NOT constant-time.
 */
internal object Secp256k1 {

    /** Field prime. */
    val P: BigInteger = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16)

    /** Group order. */
    val N: BigInteger = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16)

    private val SEVEN = BigInteger.valueOf(7)
    private val THREE = BigInteger.valueOf(3)
    private val FOUR = BigInteger.valueOf(4)
    private val EIGHT = BigInteger.valueOf(8)

    /** Affine point. The identity is represented by [Point.INFINITY]. */
    class Point private constructor(val x: BigInteger, val y: BigInteger, val isInfinity: Boolean) {
        constructor(x: BigInteger, y: BigInteger) : this(x, y, false)
        companion object {
            val INFINITY = Point(BigInteger.ZERO, BigInteger.ZERO, true)
        }

        // Infinity reports false, so callers never treat the identity as an even-Y point.
        fun hasEvenY(): Boolean = !isInfinity && !y.testBit(0)

        fun negate(): Point = if (isInfinity) this else Point(x, P.subtract(y))

        fun xBytes(): ByteArray = x.toBytes32()

        override fun equals(other: Any?): Boolean {
            if (other !is Point) return false
            // Infinity compares equal regardless of stored coordinates, matching hashCode
            // returning 0 for it.
            if (isInfinity && other.isInfinity) return true
            if (isInfinity || other.isInfinity) return false
            return x == other.x && y == other.y
        }

        override fun hashCode(): Int = if (isInfinity) 0 else x.hashCode() * 31 + y.hashCode()

        override fun toString(): String =
            if (isInfinity) "Point(infinity)" else "Point(" + x.toString(16) + ", " + y.toString(16) + ")"
    }

    /** The standard base point G. */
    val G: Point = Point(
        BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16),
        BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16),
    )

    /** True iff (x,y) satisfies y² ≡ x³ + 7 (mod p). Infinity counts as on-curve. */
    fun isOnCurve(p: Point): Boolean {
        if (p.isInfinity) return true
        // Coordinates must already be reduced into [0, P), because values off by a multiple of P
        // would otherwise pass the mod comparison.
        if (p.x.signum() < 0 || p.x >= P || p.y.signum() < 0 || p.y >= P) return false
        val lhs = p.y.multiply(p.y).mod(P)
        val rhs = p.x.multiply(p.x).multiply(p.x).add(SEVEN).mod(P)
        return lhs == rhs
    }

    /** Point addition. */
    fun add(a: Point, b: Point): Point =
        Jacobian.from(a).add(Jacobian.from(b)).toAffine()

    /** Point doubling. */
    fun double(a: Point): Point =
        Jacobian.from(a).double().toAffine()

    /**
     * Scalar multiplication k·P via a Montgomery ladder over 256 bits. Scalars are reduced mod N.
     * Returns [Point.INFINITY] when k ≡ 0.
     */
    fun mul(k: BigInteger, p: Point): Point {
        require(k.signum() >= 0) { "secp256k1: negative scalar" }
        // Negative scalars are rejected above rather than reduced; 0 and any multiple of N give
        // infinity.
        val scalar = k.mod(N)
        var acc = Jacobian.INFINITY
        var addend = Jacobian.from(p)
        // Ladder invariant: addend − acc always equals p, and acc holds p times the scalar bits
        // read so far. Leading zero bits leave acc at infinity and addend at p.
        for (i in 255 downTo 0) {
            if (scalar.testBit(i)) {
                acc = acc.add(addend)
                addend = addend.double()
            } else {
                addend = acc.add(addend)
                acc = acc.double()
            }
        }
        return acc.toAffine()
    }

    /** True iff the 32-byte secret is a valid secp256k1 scalar in [1, N-1]. */
    fun isValidSecret(secret: ByteArray): Boolean {
        if (secret.size != 32) return false
        // Signum 1 reads the bytes as unsigned, so a high first byte never yields a negative
        // value. signum > 0 excludes the all-zero scalar.
        val k = BigInteger(1, secret)
        return k.signum() > 0 && k < N
    }

    /**
     * BIP-340 x-only public key: the 32-byte x-coordinate of d·G. Throws on an invalid secret.
     */
    fun pubkeyXOnly(secret: ByteArray): ByteArray {
        require(isValidSecret(secret)) { "secp256k1: secret out of range" }
        val d = BigInteger(1, secret)
        return mul(d, G).xBytes()
    }

    /** Full point d·G. Throws on an invalid secret. */
    fun pubkeyPoint(secret: ByteArray): Point {
        require(isValidSecret(secret)) { "secp256k1: secret out of range" }
        return mul(BigInteger(1, secret), G)
    }

    /**
     * BIP-340 `lift_x`: given a 32-byte x, recover the curve point with that x and an even Y.
     * Returns null if no such point exists, i.e. x³ + 7 is not a quadratic residue.
     *
     * For p ≡ 3 (mod 4) (true for secp256k1) the square root is computed as (y²)^((p+1)/4).
     */
    fun liftX(x: BigInteger): Point? {
        if (x.signum() < 0 || x >= P) return null
        val c = x.modPow(THREE, P).add(SEVEN).mod(P)
        // sqrt via exponentiation: (c)^((p+1)/4) mod p
        val exp = P.add(BigInteger.ONE).shiftRight(2)
        var y = c.modPow(exp, P)
        // Verify it's really a square root (it is, iff c was a QR).
        if (y.multiply(y).mod(P) != c) return null
        // Force even Y.
        if (y.testBit(0)) y = P.subtract(y)
        return Point(x, y)
    }

    fun liftX(x32: ByteArray): Point? {
        if (x32.size != 32) return null
        return liftX(BigInteger(1, x32))
    }

    // ---- Jacobian projective coordinates: (X : Y : Z) ↔ affine (X/Z², Y/Z³) ----

    private class Jacobian(val x: BigInteger, val y: BigInteger, val z: BigInteger) {
        val isInfinity: Boolean get() = z.signum() == 0

        companion object {
            /**
             * Only z = 0 marks the identity; its x and y are never read.
             */
            val INFINITY = Jacobian(BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)
            fun from(p: Point): Jacobian =
                if (p.isInfinity) INFINITY else Jacobian(p.x, p.y, BigInteger.ONE)
        }

        /** Double "a=0" short-Weierstrass doubling. */
        fun double(): Jacobian {
            // y = 0 would give a point of order two, whose double is the identity.
            if (isInfinity || y.signum() == 0) return INFINITY
            val ysq = y.multiply(y).mod(P)
            val s = FOUR.multiply(x).multiply(ysq).mod(P)
            val m = THREE.multiply(x).multiply(x).mod(P)   // a = 0 so M = 3X²
            val xNew = m.multiply(m).subtract(s).subtract(s).mod(P)
            val yNew = m.multiply(s.subtract(xNew)).subtract(EIGHT.multiply(ysq).multiply(ysq)).mod(P)
            val zNew = BigInteger.TWO.multiply(y).multiply(z).mod(P)
            return Jacobian(xNew, yNew, zNew)
        }

        /** General Jacobian + Jacobian addition. */
        fun add(o: Jacobian): Jacobian {
            if (isInfinity) return o
            if (o.isInfinity) return this
            val z1sq = z.multiply(z).mod(P)
            val z2sq = o.z.multiply(o.z).mod(P)
            val u1 = x.multiply(z2sq).mod(P)
            val u2 = o.x.multiply(z1sq).mod(P)
            val s1 = y.multiply(z2sq).multiply(o.z).mod(P)
            val s2 = o.y.multiply(z1sq).multiply(z).mod(P)

            // Equal u means equal affine x. Equal s then means the same point and needs doubling,
            // since the addition formula divides by h = 0; otherwise the points are negatives.
            if (u1 == u2) {
                return if (s1 == s2) double() else INFINITY
            }
            val h = u2.subtract(u1).mod(P)
            val r = s2.subtract(s1).mod(P)
            val hsq = h.multiply(h).mod(P)
            val hcu = hsq.multiply(h).mod(P)
            val u1hsq = u1.multiply(hsq).mod(P)
            val xNew = r.multiply(r).subtract(hcu).subtract(u1hsq).subtract(u1hsq).mod(P)
            val yNew = r.multiply(u1hsq.subtract(xNew)).subtract(s1.multiply(hcu)).mod(P)
            val zNew = h.multiply(z).multiply(o.z).mod(P)
            return Jacobian(xNew, yNew, zNew)
        }

        fun toAffine(): Point {
            if (isInfinity) return Point.INFINITY
            // z is nonzero here, so the inverse exists.
            val zinv = z.modInverse(P)
            val zinvsq = zinv.multiply(zinv).mod(P)
            val ax = x.multiply(zinvsq).mod(P)
            val ay = y.multiply(zinvsq).multiply(zinv).mod(P)
            return Point(ax, ay)
        }
    }
}

/** Big-endian, zero-padded 32-byte encoding of a field element. */
internal fun BigInteger.toBytes32(): ByteArray {
    val raw = this.toByteArray()
    val out = ByteArray(32)
    // toByteArray() may prepend a 0x00 sign byte, e.g. 33 bytes for any value with the top bit
    // set. The offset drops that byte, and short values are right-aligned, so 5 becomes 31 zero
    // bytes followed by 0x05.
    val srcOff = if (raw.size > 32) raw.size - 32 else 0
    val len = raw.size - srcOff
    System.arraycopy(raw, srcOff, out, 32 - len, len)
    return out
}
