/*
 * Encodes and decodes bech32 strings and regroups bits between 8-bit bytes and 5-bit values. Bytes
 * become 5-bit values through convertBits with padding before encode, and come back through
 * convertBits without padding after decode. encode and decode both run polymod over the expanded
 * prefix followed by the data, so the checksum covers the prefix as well as the payload.
 */
package one.hns.browser.core.crypto

import java.io.ByteArrayOutputStream

/** BIP-173 bech32 (checksum constant 1), as NIP-19 uses it. Output is lowercase. */
object Bech32 {
    /**
     * Index i is the character for 5-bit value i; decode maps characters back with indexOf.
     */
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private val GEN = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)

    /**
     * Each step shifts five new bits into the running value and folds the five bits pushed out at
     * the top back in through GEN.
     */
    private fun polymod(values: IntArray): Int {
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0 until 5) if ((top shr i) and 1 == 1) chk = chk xor GEN[i]
        }
        return chk
    }

    /**
     * Example: "ab" gives [3, 3, 0, 1, 2]: the high bits of each character, a zero, then the low
     * five bits of each.
     */
    private fun hrpExpand(hrp: String): IntArray = IntArray(hrp.length * 2 + 1) { i ->
        when {
            i < hrp.length -> hrp[i].code shr 5
            i == hrp.length -> 0
            else -> hrp[i - hrp.length - 1].code and 31
        }
    }

    /**
     * Every value in data5 must be in 0..31, or the CHARSET lookup throws. The six trailing zeros
     * reserve room for the checksum in the polymod input, and xor 1 yields the constant that
     * decode tests for.
     */
    fun encode(hrp: String, data5: ByteArray): String {
        val values = data5.map { it.toInt() }.toIntArray()
        val pm = polymod(hrpExpand(hrp) + values + IntArray(6)) xor 1
        val sb = StringBuilder(hrp).append('1')
        for (v in values) sb.append(CHARSET[v])
        for (i in 0 until 6) sb.append(CHARSET[(pm shr (5 * (5 - i))) and 31])
        return sb.toString()
    }

    /** (lowercase hrp, 5-bit data without the checksum). Mixed case or a bad checksum throws. */
    fun decode(s: String): Pair<String, ByteArray> {
        require(s == s.lowercase() || s == s.uppercase()) { "bech32: mixed case" }
        val str = s.lowercase()
        // lastIndexOf, because the prefix may contain '1' but no data character can.
        val sep = str.lastIndexOf('1')
        // sep >= 1 requires a non-empty prefix; sep + 7 <= length leaves at least six checksum
        // characters after the '1'.
        require(sep >= 1 && sep + 7 <= str.length) { "bech32: bad separator position" }
        val hrp = str.substring(0, sep)
        require(hrp.all { it.code in 33..126 }) { "bech32: bad hrp" }
        val data = IntArray(str.length - sep - 1) { i ->
            CHARSET.indexOf(str[sep + 1 + i]).also { require(it >= 0) { "bech32: bad character" } }
        }
        require(polymod(hrpExpand(hrp) + data) == 1) { "bech32: bad checksum" }
        // The last six values are the checksum and are dropped.
        return hrp to ByteArray(data.size - 6) { data[it].toByte() }
    }

    /** Regroup bits; without [pad], leftover bits must be fewer than [from] and all zero. */
    fun convertBits(data: ByteArray, from: Int, to: Int, pad: Boolean): ByteArray {
        // acc holds bits not yet emitted, trimmed by maxAcc to the most a step needs; bits counts
        // how many are live.
        var acc = 0
        var bits = 0
        val maxv = (1 shl to) - 1
        val maxAcc = (1 shl (from + to - 1)) - 1
        val out = ByteArrayOutputStream()
        for (b in data) {
            val v = b.toInt() and 0xff
            require(v shr from == 0) { "bech32: value out of range" }
            acc = ((acc shl from) or v) and maxAcc
            bits += from
            while (bits >= to) {
                bits -= to
                out.write((acc shr bits) and maxv)
            }
        }
        // Example: 32 bytes at 8 to 5 bits is 256 bits, giving 51 full values with 1 bit left
        // over, which padding turns into a 52nd value.
        if (pad) {
            if (bits > 0) out.write((acc shl (to - bits)) and maxv)
        } else {
            // Example: 52 values at 5 to 8 bits is 260 bits, giving 32 bytes with 4 bits left
            // over, which must all be zero.
            require(bits < from && ((acc shl (to - bits)) and maxv) == 0) { "bech32: bad padding" }
        }
        return out.toByteArray()
    }
}
