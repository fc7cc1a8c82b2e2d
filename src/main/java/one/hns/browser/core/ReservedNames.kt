package one.hns.browser.core

/**
 * Names that must never resolve through HNS: pseudo-TLDs used by private
 * networks or other protocols (`localhost`, `home`, `lan`, `internal`, `corp`, …)
 * and special-use names such as `test`, `invalid`, `example`, `onion` and `arpa`.
 */
object ReservedNames {

    // Matched against both the whole host and its last label.
    val NEVER_HNS_TLDS: Set<String> = setOf(
        "localhost", "local", "internal",
        "home", "lan", "intranet", "corp", "private",
        "invalid", "test", "example", "onion", "arpa",
    )

    /**
     * True when [rawHost]'s exact host or TLD is in the never-HNS set.
     */
    fun isReserved(rawHost: String?): Boolean {
        // Dropping the trailing root dot lets "localhost." match like "localhost".
        val host = (rawHost ?: "").trim().lowercase().removeSuffix(".")
        if (host.isEmpty()) return false
        // Last DNS label: the whole host if single-label, else the TLD.
        val tld = host.substringAfterLast('.')
        // Multi-label hosts match through their TLD, so "printer.lan" is reserved but
        // "lan.example.org" isn't.
        return host in NEVER_HNS_TLDS || tld in NEVER_HNS_TLDS
    }
}
