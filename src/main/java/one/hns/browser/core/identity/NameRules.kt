package one.hns.browser.core.identity

/**
 * Name rules. Labels are lowercase letter/digit/hyphen, each 1-63 characters, with no
 * leading or trailing hyphen. Free names are at least four characters.
 */
object NameRules {

    const val MIN_FREE_LABEL = 4

    /**
     * The first char plus up to 61 plus the last gives at most 63 chars. The optional group lets a
     * single character match.
     */
    private val LABEL = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")

    /** Normalise a full name, e.g. `Foo.Bar-2026.Wildroot` -> `foo.bar-2026.wildroot`. */
    fun normalize(raw: String): String {
        val name = raw.trim().lowercase().removeSuffix(".")
        val labels = name.split('.')
        // The trailing root dot is removed first, so `foo.bar.` passes. Empty labels such as
        // `a..b` fail the regex.
        require(labels.size >= 2) { "a name needs at least two labels" }
        for (label in labels) {
            require(LABEL.matches(label)) { "invalid label '$label'" }
        }
        return labels.joinToString(".")
    }

    /** Returns null when [label] is a usable name component, otherwise a message for the user. */
    fun labelProblem(label: String): String? {
        val l = label.trim().lowercase()
        return when {
            l.isEmpty() -> "Type a name."
            !LABEL.matches(l) -> "Letters, digits and hyphens only (no leading or trailing hyphen)."
            l.length < MIN_FREE_LABEL -> "Free names are at least $MIN_FREE_LABEL characters."
            // This runs after the length check. `xn--` itself is four characters, so only the
            // prefix rule catches it.
            l.startsWith("xn--") -> "Punycode labels are reserved."
            else -> null
        }
    }

    /**
     * Strip the display suffix off a host, giving the native name: `.hns.one` is removed and
     * `.wildroot.io` becomes `.wildroot`. A leading `_@` is dropped as well.
     */
    fun nativeName(host: String): String {
        val h = host.trim().lowercase().removeSuffix(".")
        // Lowercasing and trimming happen first, so `_@` is matched in any case.
        val trimmed = h.removePrefix("_@")
        return when {
            trimmed.endsWith(".hns.one") -> trimmed.dropLast(".hns.one".length)
            // Only `.io` is dropped, so `a.wildroot.io` becomes `a.wildroot`, the inverse of
            // `publicHost`.
            trimmed.endsWith(".wildroot.io") -> trimmed.dropLast(".io".length)
            else -> trimmed
        }
    }

    /**
     * The display host for a native name: `.wildroot` names get `.io`, everything else
     * gets `.hns.one`.
     */
    fun publicHost(native: String): String {
        val n = native.trim().lowercase().removeSuffix(".")
        return if (n.endsWith(".wildroot")) n + ".io" else n + ".hns.one"
    }

    /** The first label of a name. */
    fun label(name: String): String = name.substringBefore('.')

    /** The bare TLD, e.g. `one` for `example.one`. */
    fun tld(name: String): String = name.substringAfterLast('.')
}
