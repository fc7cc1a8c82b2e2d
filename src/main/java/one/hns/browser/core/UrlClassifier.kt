/*
 * Turns typed input into a Route by checking explicit schemes first, then bare-host heuristics,
 * and falling back to search when nothing fits. classify dispatches to the canonicalize helpers.
 * canonicalizeWeb and canonicalizeHns share splitAuthority for host, port and path parsing and IDN
 * conversion. The injected icannTlds set decides whether an unrecognized TLD counts as HNS. A
 * second group of helpers maps hosts whose last label is numeric to and from a ".invalid"-suffixed
 * form for WebView loading, and decodeHnsHost strips a leading underscore marker from such a
 * label.
 */
package one.hns.browser.core

import java.net.IDN

class UrlClassifier(private val icannTlds: Set<String>) {
    /** Classifies raw user input into a [Route]. */
    fun classify(raw: String): Route {
        val url = raw.trim()
        // Blank or whitespace-only input becomes an empty search.
        if (url.isEmpty()) return Route.Search(url)
        SCHEME.find(url)?.let { sch ->
            val scheme = sch.groupValues[1].lowercase()
            val after = url.substring(sch.value.length)
            return when (scheme) {
                "http" -> canonicalizeWeb(after, "http")
                "https" -> canonicalizeWeb(after, "https")
                "hns" -> canonicalizeHns(after)
                "ipfs" -> canonicalizeIpfs(after, false)
                "ipns" -> canonicalizeIpfs(after, true)
                "ar" -> canonicalizeArweave(after)
                else -> Namespaces.forScheme(scheme)?.let { Route.Blocked(it, url) }
                    ?: Route.Search(url)
            }
        }
        if (url.startsWith("hns:", ignoreCase = true)) return canonicalizeHns(url.substring(4))
        // Unrecognized prefixes fall through, which lets "host:port" input such as
        // "example.com:8080" continue to the host checks below.
        COLON_SCHEME.find(url)?.let { sch ->
            Namespaces.forScheme(sch.groupValues[1])?.let { return Route.Blocked(it, url) }
        }
        if (Regex("\\s").containsMatchIn(url)) return Route.Search(url)
        // Bare localhost, with optional port and trailing slash, is loaded over plain http.
        if (LOCALHOST.matches(url)) return canonicalizeWeb(url, "http")
        Namespaces.forHost(bareHost(url))?.let { return Route.Blocked(it, url) }
        if (ReservedNames.isReserved(bareHost(url))) return canonicalizeWeb(url, "http")
        if (Pointers.CID_RE.matches(url)) return Route.Ipfs(url, "", false, true)
        // A rejected HNS candidate is searched rather than retried as a web domain.
        if (looksLikeHns(url)) {
            val hnsRoute = canonicalizeHns(url)
            return if (hnsRoute is Route.Search) Route.Search(url) else hnsRoute
        }
        if (looksLikeDomain(url)) return canonicalizeWeb(url, "https")
        return Route.Search(url)
    }

    /**
     * Strips path, query, fragment and a trailing ":digits" (or a lone colon), so "foo.bar:8080/x"
     * gives "foo.bar".
     */
    private fun bareHost(input: String): String =
        input.split('/', '?', '#').first().replace(Regex(":\\d*$"), "")

    fun looksLikeDomain(s: String): Boolean = !Regex("\\s").containsMatchIn(s) && s.contains('.')

    fun looksLikeHns(s: String): Boolean {
        if (Regex("\\s").containsMatchIn(s)) return false
        val host = s.split('/', '?', '#').first().replace(Regex(":\\d*$"), "")
        if (IPV4.matches(host)) return false
        // Bracketed or colon-only hex forms are treated as IPv6 literals and are never HNS.
        if (host.contains(':') && Regex("^\\[?[0-9a-f]*:[0-9a-f:.]*]?$", RegexOption.IGNORE_CASE).matches(host)) return false
        if (ReservedNames.isReserved(host)) return false
        val labels = host.split('.').filter { it.isNotEmpty() }
        if (labels.isEmpty()) return false
        val tld = labels.last().lowercase()
        // A numeric TLD needs a second label, so "123" alone is searched while "a.123" is HNS.
        if (tld.matches(NUMERIC)) return labels.size >= 2
        // Unicode TLDs are compared in punycode; if conversion throws, the raw lowercased label is
        // used.
        val asciiTld = try {
            IDN.toASCII(host).split('.').filter { it.isNotEmpty() }.last().lowercase()
        } catch (_: Exception) {
            tld
        }
        // Lookups use lowercase ASCII forms, so set entries in any other form never match.
        return !icannTlds.contains(asciiTld)
    }

    /**
     * Whether the host belongs to the HNS namespace: a numeric last label
     * (optionally followed by `invalid`) counts, otherwise the TLD must not
     * be an ICANN one.
     */
    fun isHnsHost(rawHost: String?): Boolean {
        if (rawHost.isNullOrEmpty()) return false
        val h = rawHost.lowercase().removeSuffix(".")
        if (h.isEmpty() || h == "localhost") return false
        if (Namespaces.forHost(h) != null) return false
        if (IPV4.matches(h)) return false
        // Any colon rejects the host, so callers must pass it with the port already removed.
        if (h.startsWith("[") || h.contains(':')) return false
        val labels = h.split('.').filter { it.isNotEmpty() }
        if (labels.isEmpty()) return false
        val tld = labels.last()
        if (tld.matches(NUMERIC)) return true
        // Recognizes the output of toWebViewHost, for example "a.123.invalid".
        if (tld == "invalid" && labels.size >= 2 && labels[labels.size - 2].matches(NUMERIC)) return true
        // Unlike looksLikeHns, numeric labels are accepted before the reserved-name check, and a
        // single numeric label is enough.
        if (ReservedNames.isReserved(h)) return false
        val asciiTld = try {
            IDN.toASCII(h).split('.').filter { it.isNotEmpty() }.last().lowercase()
        } catch (_: Exception) {
            tld
        }
        return !icannTlds.contains(asciiTld)
    }

    private val WEBVIEW_INTERNAL_SUFFIX = ".invalid"

    /** True when the last non-empty label of the host is numeric. */
    fun needsWebViewMapping(host: String): Boolean {
        val labels = host.removeSuffix(".").split('.').filter { it.isNotEmpty() }
        return labels.isNotEmpty() && labels.last().matches(NUMERIC)
    }

    /**
     * For example, "name.42." becomes "name.42.invalid", with the trailing dot dropped first.
     */
    fun toWebViewHost(host: String): String =
        if (needsWebViewMapping(host)) host.removeSuffix(".") + WEBVIEW_INTERNAL_SUFFIX else host

    /** Inverse of [toWebViewHost]. */
    fun fromWebViewHost(host: String): String =
        if (host.endsWith(WEBVIEW_INTERNAL_SUFFIX)) host.dropLast(WEBVIEW_INTERNAL_SUFFIX.length) else host

    /**
     * Appends the internal suffix to an HNS host with a numeric last label,
     * keeping the scheme prefix, port and the rest of the URL.
     */
    fun toWebViewUrl(url: String): String {
        // Input without "://" is returned unchanged.
        val sch = SCHEME.find(url) ?: return url
        val rest = url.substring(sch.value.length)
        val authEnd = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (authEnd == -1) rest else rest.substring(0, authEnd)
        val tail = if (authEnd == -1) "" else rest.substring(authEnd)
        var host = authority
        var port = ""
        val colon = host.lastIndexOf(':')
        if (colon != -1 && PORT.matches(host.substring(colon))) {
            port = host.substring(colon)
            host = host.substring(0, colon)
        }
        return if (isHnsHost(host) && needsWebViewMapping(host)) {
            "${sch.value}${toWebViewHost(host)}$port$tail"
        } else {
            url
        }
    }

    /**
     * Returns host, port (with its colon, or empty) and a path of at least "/", or null when the
     * authority cannot be parsed.
     */
    private fun splitAuthority(s: String): Triple<String, String, String>? {
        val pathStart = s.indexOfFirst { it == '/' || it == '?' || it == '#' }
        var authority = if (pathStart == -1) s else s.substring(0, pathStart)
        var path = if (pathStart == -1) "/" else s.substring(pathStart)
        // A bare query or fragment gets a root slash, so "?q" becomes "/?q".
        if (path.startsWith("?") || path.startsWith("#")) path = "/$path"
        if (authority.isEmpty()) return null
        // Input with userinfo fails the parse, and callers then turn it into a search.
        if (authority.contains('@')) return null
        if (Regex("\\s").containsMatchIn(authority)) return null
        var host: String
        var port = ""
        if (authority.startsWith("[")) {
            val end = authority.indexOf(']')
            if (end == -1) return null
            port = authority.substring(end + 1)
            host = authority.substring(0, end + 1)
            if (port.isNotEmpty() && !PORT.matches(port)) return null
            // The bracketed part must look like an IPv6 literal, and it is kept with its brackets.
            if (!Regex("^\\[?[0-9a-f]*:[0-9a-f:.]*]?$", RegexOption.IGNORE_CASE).matches(host)) return null
            host = host.lowercase()
        } else {
            val colon = authority.lastIndexOf(':')
            host = authority
            if (colon != -1) {
                port = authority.substring(colon)
                host = authority.substring(0, colon)
                // With several colons, for example "a:b:c", the last segment is not a valid port,
                // so the parse fails.
                if (!PORT.matches(port)) return null
            }
            // IDN conversion both punycodes Unicode and rejects malformed labels by throwing.
            host = try {
                IDN.toASCII(host.lowercase()).lowercase()
            } catch (_: Exception) {
                return null
            }
            // HOST_CHARS only allows lowercase letters, so the host must be lowercased before this
            // check.
            if (host.isEmpty() || !HOST_CHARS.matches(host)) return null
        }
        return Triple(host, port, path)
    }

    private fun canonicalizeWeb(after: String, scheme: String): Route {
        // A failed parse is searched with the scheme restored.
        val parts = splitAuthority(after) ?: return Route.Search("$scheme://$after")
        val (host, port, path) = parts
        Namespaces.forHost(host)?.let {
            return Route.Blocked(it, "$scheme://$host$port$path")
        }
        return Route.Load("$scheme://$host$port$path")
    }

    private fun canonicalizeHns(after: String): Route {
        val split = splitAuthority(after.trimStart('/'))
            ?: return Route.Search(after)
        val (hostRaw, port, path) = split
        // A marked numeric label is unmarked here, so "foo._123" becomes "foo.123".
        val host = decodeHnsHost(hostRaw)
        if (host == "localhost" || IPV4.matches(host)) return Route.Search(after)
        // Any underscore left after decoding is rejected, so the marker is only valid on a numeric
        // last label.
        if (host.startsWith("[") || host.contains('_')) return Route.Search(after)
        Namespaces.forHost(host)?.let { return Route.Blocked(it, host + port + path) }
        if (ReservedNames.isReserved(host)) return Route.Search(after)
        // The port stays attached to the host; the path is passed separately.
        return Route.Hns("$host$port", path)
    }

    private fun canonicalizeArweave(after: String): Route {
        val s = after.trimStart('/')
        val pathStart = s.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val idString = if (pathStart == -1) s else s.substring(0, pathStart)
        val rest = if (pathStart == -1) "" else s.substring(pathStart)
        val path = if (rest.startsWith("?") || rest.startsWith("#")) "/$rest" else rest
        // An Arweave route is always returned; the flag records whether the id matched ARTX_RE.
        return Route.Arweave(idString, path, Pointers.ARTX_RE.matches(idString))
    }

    private fun canonicalizeIpfs(after: String, ipns: Boolean): Route {
        val s = after.trimStart('/')
        val pathStart = s.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val idString = if (pathStart == -1) s else s.substring(0, pathStart)
        // Unlike splitAuthority, a missing path stays empty rather than becoming "/".
        var path = if (pathStart == -1) "" else s.substring(pathStart)
        if (path.startsWith("?") || path.startsWith("#")) path = "/$path"
        val valid = if (ipns) {
            // IPNS names are validated as hostname characters, while IPFS ids must match CID_RE.
            idString.isNotEmpty() && HOST_CHARS.matches(idString.lowercase()) && !idString.contains('@')
        } else {
            Pointers.CID_RE.matches(idString)
        }
        return Route.Ipfs(idString, path, ipns, valid)
    }

    companion object {
        private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")
        private val SCHEME = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*)://")
        private val COLON_SCHEME = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*):")
        /**
         * Colon followed by one to five digits.
         */
        private val PORT = Regex("^:\\d{1,5}$")
        private val LOCALHOST = Regex("^localhost(:\\d+)?/?$")
        private val NUMERIC = Regex("^\\d+$")
        private val MARKED_NUMERIC = Regex("^_\\d+$")
        private val HOST_CHARS = Regex("^[a-z0-9_.-]+$")

        /**
         * Drops the leading marker character from the last non-empty label
         * when that label matches [MARKED_NUMERIC].
         */
        fun decodeHnsHost(host: String): String {
            val labels = host.split('.').toMutableList()
            var i = labels.size - 1
            // A trailing dot is preserved, so "a._5." becomes "a.5."; a single label "_5" becomes
            // "5".
            if (i > 0 && labels[i].isEmpty()) i-- // skip an empty last label
            if (i >= 0 && labels[i].matches(MARKED_NUMERIC)) {
                labels[i] = labels[i].substring(1)
            }
            return labels.joinToString(".")
        }
    }
}
