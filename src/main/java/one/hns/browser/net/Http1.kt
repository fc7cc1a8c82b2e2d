package one.hns.browser.net

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Minimal HTTP/1.1 server side for the loopback relays. */
object Http1 {

    private const val MAX_HEAD = 64 * 1024

    /**
     * Reads the request line and headers up to the blank line, one byte at a time, so the body
     * stays unread in [input]. Header names are lowercased and repeated headers joined with ", ".
     */
    fun readHead(input: InputStream): RequestHead {
        var total = 0
        fun line(): String {
            val sb = StringBuilder()
            while (true) {
                val b = input.read()
                if (b < 0) throw IOException("eof in request head")
                if (++total > MAX_HEAD) throw IOException("request head too large")
                if (b == '\n'.code) return sb.toString()
                if (b != '\r'.code) sb.append(b.toChar())
            }
        }
        val parts = line().split(' ')
        if (parts.size != 3 || parts[0].isEmpty() || parts[1].isEmpty()) throw IOException("bad request line")
        val headers = LinkedHashMap<String, String>()
        while (true) {
            val h = line()
            if (h.isEmpty()) break
            val colon = h.indexOf(':')
            if (colon <= 0) throw IOException("bad header line")
            val name = h.substring(0, colon).trim().lowercase()
            val value = h.substring(colon + 1).trim()
            headers[name] = headers[name]?.let { "$it, $value" } ?: value
        }
        return RequestHead(parts[0], parts[1], headers)
    }

    /** Writes a body-less answer; [extraHeaders] are CRLF-terminated lines. */
    fun refuse(out: OutputStream, status: Int, reason: String, extraHeaders: String = "") {
        val length = if (status == 204) "" else "Content-Length: 0\r\n"
        out.write("HTTP/1.1 $status $reason\r\n$extraHeaders${length}Connection: close\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }
}
