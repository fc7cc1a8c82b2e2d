/*
 * Percent-encodes a string byte by byte after UTF-8 conversion.
 */
package one.hns.browser.core.storage

import kotlin.text.Charsets

/** Percent-encoding of UTF-8 bytes; only A-Za-z0-9-_.~ stay as they are. */
internal object Pct {
    private const val HEX = "0123456789ABCDEF"

    fun encode(s: String): String {
        val out = StringBuilder(s.length + 8)
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Masking with 0xFF maps signed bytes to 0..255, so non-ASCII bytes index HEX
            // correctly and never look unreserved.
            val c = b.toInt() and 0xFF
            val ch = c.toChar()
            val unreserved = (ch in 'A'..'Z') || (ch in 'a'..'z') || (ch in '0'..'9') ||
                ch == '-' || ch == '_' || ch == '.' || ch == '~'
            if (unreserved) {
                out.append(ch)
            } else {
                // Uppercase hex of the high then low nibble, e.g. space 0x20 gives %20.
                out.append('%').append(HEX[c shr 4]).append(HEX[c and 0xF])
            }
        }
        return out.toString()
    }
}
