/*
 * Computes a 32-byte Keccak-256 digest. hash copies the input into whole 136-byte blocks and pads
 * it. Each block is XORed into the first 17 lanes of a 25-lane state as little-endian 64-bit
 * words, and keccakF permutes the state after every block. The first four lanes are then read back
 * little-endian. The state is local to each call, so the object only holds the constant tables,
 * and the vararg overload concatenates its parts before hashing.
 */
package one.hns.browser.core.crypto

/**
 * Pure-Kotlin Keccak-256 (original Keccak padding, NOT FIPS SHA3-256 —
 * only the Keccak padding byte differs).
 */
object Keccak256 {
    private const val RATE = 136 // 1088-bit rate, 512-bit capacity
    private const val ROUNDS = 24

    /**
     * One 64-bit constant per round, indexed by the round number and XORed into lane 0 during the
     * iota step.
     */
    private val RC = longArrayOf(
        0x0000000000000001uL.toLong(), 0x0000000000008082uL.toLong(), 0x800000000000808auL.toLong(), 0x8000000080008000uL.toLong(),
        0x000000000000808buL.toLong(), 0x0000000080000001uL.toLong(), 0x8000000080008081uL.toLong(), 0x8000000000008009uL.toLong(),
        0x000000000000008auL.toLong(), 0x0000000000000088uL.toLong(), 0x0000000080008009uL.toLong(), 0x000000008000000auL.toLong(),
        0x000000008000808buL.toLong(), 0x800000000000008buL.toLong(), 0x8000000000008089uL.toLong(), 0x8000000000008003uL.toLong(),
        0x8000000000008002uL.toLong(), 0x8000000000000080uL.toLong(), 0x000000000000800auL.toLong(), 0x800000008000000auL.toLong(),
        0x8000000080008081uL.toLong(), 0x8000000000008080uL.toLong(), 0x0000000080000001uL.toLong(), 0x8000000080008008uL.toLong(),
    )

    /**
     * Rotation amount for each lane, indexed by the source lane index x + 5y in the rho step.
     */
    private val ROT = intArrayOf(
        0, 1, 62, 28, 27, 36, 44, 6, 55, 20, 3, 10, 43, 25, 39,
        41, 45, 15, 21, 8, 18, 2, 61, 56, 14,
    )

    private fun rotl(v: Long, n: Int): Long {
        if (n == 0) return v
        // Works for n from 1 to 63, and every ROT entry falls within 0 to 62.
        return (v shl n) or (v ushr (64 - n))
    }

    private fun keccakF(s: LongArray) {
        val c = LongArray(5)
        val d = LongArray(5)
        val b = LongArray(25)
        repeat(ROUNDS) { round ->
            // Theta
            for (x in 0 until 5) c[x] = s[x] xor s[x + 5] xor s[x + 10] xor s[x + 15] xor s[x + 20]
            // Modulo 5 wraps the neighbouring columns; for example, x = 0 combines c[4] with c[1]
            // rotated.
            for (x in 0 until 5) d[x] = c[(x + 4) % 5] xor rotl(c[(x + 1) % 5], 1)
            for (i in 0 until 25) s[i] = s[i] xor d[i % 5]
            // Rho and Pi
            for (x in 0 until 5) for (y in 0 until 5) {
                // Lane (x, y) moves to (y, 2x+3y mod 5). For example, source index 1 (x=1, y=0)
                // lands at (2 % 5) * 5 + 0 = 10.
                val dst = (x * 2 + y * 3) % 5 * 5 + y
                val src = x + y * 5
                b[dst] = rotl(s[src], ROT[src])
            }
            // Chi
            for (x in 0 until 5) for (y in 0 until 5) {
                // Chi reads only from b, so s can be overwritten in place.
                s[x + y * 5] = b[x + y * 5] xor (b[(x + 1) % 5 + y * 5].inv() and b[(x + 2) % 5 + y * 5])
            }
            // Iota
            s[0] = s[0] xor RC[round]
        }
    }

    fun hash(input: ByteArray): ByteArray {
        val state = LongArray(25)
        // The +1 always leaves room for padding. A 136-byte input gets 2 blocks (272 bytes), with
        // 0x01 at index 136 and 0x80 at 271.
        val blocks = (input.size / RATE) + 1
        val buf = ByteArray(blocks * RATE)
        input.copyInto(buf)
        // Keccak padding: 0x01 ... 0x80 (NOT the FIPS 0x06 used by SHA-3)
        buf[input.size] = 0x01
        // This is an OR rather than an assignment because a 135-byte input puts both pad bytes at
        // index 135, which becomes 0x81.
        buf[buf.size - 1] = (buf[buf.size - 1].toInt() or 0x80).toByte()

        var off = 0
        while (off < buf.size) {
            for (i in 0 until RATE / 8) {
                var lane = 0L
                // Masking with 0xFF stops negative bytes from sign-extending into the upper bits
                // of the lane.
                for (b in 0 until 8) lane = lane or ((buf[off + i * 8 + b].toLong() and 0xFF) shl (8 * b))
                state[i] = state[i] xor lane
            }
            keccakF(state)
            off += RATE
        }

        val out = ByteArray(32)
        // Four lanes of 8 bytes make the 32 output bytes, which lie inside the rate, so one
        // squeeze is enough.
        for (i in 0 until 4) for (b in 0 until 8) out[i * 8 + b] = ((state[i] ushr (8 * b)) and 0xFF).toByte()
        return out
    }

    fun hash(vararg parts: ByteArray): ByteArray {
        // With no parts, or only empty parts, this hashes an empty array.
        val total = parts.sumOf { it.size }
        val buf = ByteArray(total)
        var p = 0
        for (part in parts) {
            part.copyInto(buf, p)
            p += part.size
        }
        return hash(buf)
    }
}
