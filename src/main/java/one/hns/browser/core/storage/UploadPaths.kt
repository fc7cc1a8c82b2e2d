package one.hns.browser.core.storage

/**
 * Turns a picked file's self-reported name into something safe to store and put in a URL.
 */
object UploadPaths {
    const val MAX_SEGMENT_BYTES = 255
    const val MAX_PATH_CHARS = 4096

    /** Normalises separators, drops empty segments and rejects unsafe ones. */
    fun safePath(p: String): String {
        val segs = p.replace('\\', '/').split('/').filter(String::isNotEmpty)
        if (segs.isEmpty()) throw InvalidPath("a file needs a name")
        if (p.replace('\\', '/').length > MAX_PATH_CHARS) throw InvalidPath("that path is too long")
        for (s in segs) {
            if (s == "." || s == ".." || s.contains('\u0000')) throw InvalidPath("\"$s\" is not a valid file name")
            if (s.toByteArray(Charsets.UTF_8).size > MAX_SEGMENT_BYTES)
                throw InvalidPath("\"${s.take(40)}…\" is too long for a file name")
        }
        return segs.joinToString("/")
    }

    /** Each segment encoded for a URL, separators kept. */
    fun encode(safe: String): String =
        safe.split('/').joinToString("/") { seg -> Pct.encode(seg) }

    class InvalidPath(message: String) : IllegalArgumentException(message)
}
