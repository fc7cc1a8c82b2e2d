package one.hns.browser.net

import java.security.cert.X509Certificate
import javax.net.ssl.SSLSession

/**
 * Verifies that a presented certificate covers the hostname the navigation asked for.
 */
object SanVerifier {

    /**
     * True when [session] carries a certificate that names [hostname] among its DNS Subject
     * Alternative Names.
     *
     * Only `dNSName` entries are considered; the certificate's Common Name is ignored.
     */
    fun verify(hostname: String, session: SSLSession): Boolean {
        // Only the leaf certificate is checked. An unverified session, an empty chain or a
        // non-X.509 certificate all yield false.
        val cert = try {
            session.peerCertificates.firstOrNull() as? X509Certificate
        } catch (e: Exception) {
            return false
        } ?: return false

        // Case and a trailing root dot are removed from both sides, so "Example.com." matches
        // "example.com".
        val requested = hostname.lowercase().removeSuffix(".")
        // Null, meaning no SAN extension, and a parse failure both reject.
        val names = try {
            cert.subjectAlternativeNames
        } catch (e: Exception) {
            return false
        } ?: return false

        return names.any { san ->
            // 2 is the dNSName type of a GeneralName
            if (san.size < 2 || san[0] != 2) return@any false
            // A dNSName entry whose value is not a String is skipped.
            val presented = (san[1] as? String ?: return@any false).lowercase().removeSuffix(".")
            matches(requested, presented)
        }
    }

    /**
     * One-label wildcard matching: `*.example.com` matches `www.example.com` but neither
     * `example.com` nor `a.b.example.com`. A wildcard does not match the apex, and must not
     * match across a dot.
     *
     * Exact names match exactly. There is no partial or substring matching.
     */
    fun matches(host: String, pattern: String): Boolean {
        // Only a whole leftmost "*" label is a wildcard; "w*.example.com" is compared literally.
        if (!pattern.startsWith("*.")) return host == pattern
        val suffix = pattern.substring(1)           // ".example.com"
        if (!host.endsWith(suffix)) return false
        val leftover = host.dropLast(suffix.length) // the single label standing in for "*"
        return leftover.isNotEmpty() && '.' !in leftover
    }
}
