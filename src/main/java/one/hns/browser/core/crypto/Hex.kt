package one.hns.browser.core.crypto

/** Lowercase hex. Decoding takes either case and throws IllegalArgumentException on odd length or a non-hex digit. */
object Hex {
    private const val DIGITS = "0123456789abcdef"

    fun encode(b: ByteArray): String = buildString(b.size * 2) {
        for (x in b) append(DIGITS[(x.toInt() shr 4) and 15]).append(DIGITS[x.toInt() and 15])
    }

    fun decode(s: String): ByteArray {
        require(s.length % 2 == 0) { "hex: odd length" }
        return ByteArray(s.length / 2) { ((digit(s[it * 2]) shl 4) or digit(s[it * 2 + 1])).toByte() }
    }

    private fun digit(c: Char): Int = DIGITS.indexOf(c.lowercaseChar()).also { require(it >= 0) { "hex: bad digit '$c'" } }
}
