package one.hns.browser.core.storage

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

/**
 * ByteProvider — a body of known length that can be opened as a stream;
 * each call to [open] starts a fresh stream.
 */

interface ByteProvider {
    @Throws(IOException::class)
    fun open(): InputStream
    val length: Long

    companion object {
        fun of(bytes: ByteArray): ByteProvider = object : ByteProvider {
            // Each call opens a new stream over the same array, so the body can be read more than
            // once.
            override fun open(): InputStream = ByteArrayInputStream(bytes)
            override val length: Long = bytes.size.toLong()
        }

        /**
         * Encodes as UTF-8, so length counts bytes, not characters: "é" gives 2.
         */
        fun of(text: String): ByteProvider = of(text.toByteArray())
    }
}
