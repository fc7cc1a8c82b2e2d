package one.hns.browser.core

import java.security.MessageDigest
import java.security.cert.X509Certificate

/** Pure DANE-EE core: SPKI digest + pin set → matched. */
object TlsaMatcher {

    /** SHA-256 SubjectPublicKeyInfo — `openssl … -pubkey | sha256`. */
    fun spkiSha256(cert: X509Certificate): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded)

    /**
     * True when a DANE-EE(3) SPKI SHA-256 (selector 1, matchingType 1) record in `[records]`
     * exactly matches the presented leaf. Records of other usages/types/selectors do not count.
     */
    fun matches(records: List<DnsCodec.DnsRecord>, cert: X509Certificate): Boolean {
        // TLSA (type 52), DANE-EE (usage 3), SPKI (selector 1), SHA-256 (matching type 1)
        val pins = records.filter {
            // Only DANE-EE SPKI SHA-256 records count; a record missing certData is dropped here
            // rather than failing the match.
            it.type == DnsCodec.TYPE_TLSA &&
                it.usage == 3 &&
                it.selector == 1 &&
                it.matchingType == 1 &&
                it.certData != null
        }
        // With no qualifying pin the answer is false, and the certificate is never hashed.
        if (pins.isEmpty()) return false
        val spki = spkiSha256(cert)
        // The non-null assertion cannot throw because the filter kept only records with certData.
        // Bytes are compared by content, not by array identity.
        return pins.any { it.certData!!.contentEquals(spki) }
    }

    /** True when any TLSA record is published; an unknown record set (null) counts as pinned. */
    fun pinPublished(records: List<DnsCodec.DnsRecord>?): Boolean =
        records?.any { it.type == DnsCodec.TYPE_TLSA } ?: true

    /** Plain HTTP is only allowed when no TLSA pin is published. */
    fun cleartextAllowed(records: List<DnsCodec.DnsRecord>?): Boolean = !pinPublished(records)
}
