/*
 * Pairs a content type with a ByteProvider, and bytes() opens a fresh stream, reads it fully and
 * closes it.
 */
package one.hns.browser.core.storage

import java.io.IOException

class HttpBody(val contentType: String, val source: ByteProvider) {
    val length: Long get() = source.length

    @Throws(IOException::class)
    fun bytes(): ByteArray = source.open().use { it.readBytes() }

    companion object {
        fun bytes(contentType: String, bytes: ByteArray) = HttpBody(contentType, ByteProvider.of(bytes))
    }
}
