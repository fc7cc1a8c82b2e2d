package one.hns.browser.net

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLSession
import javax.net.ssl.X509TrustManager
import one.hns.browser.core.DnsCodec
import one.hns.browser.core.TlsaMatcher

/**
 * Trusts a server by its DANE-EE (3 1 1) TLSA record when one matches the leaf, with no CA or
 * name check. A published TLSA set that nothing matches fails closed; with none published, or an
 * inconclusive lookup, the [system] CAs decide.
 */
class DaneTrustManager(
    private val system: X509TrustManager,
    private val tlsa: () -> List<DnsCodec.DnsRecord>?,
) : X509TrustManager {

    /** How the last server certificate was accepted; null until one was. */
    @Volatile var lastMode: HnsEngine.Security? = null

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        val leaf = chain.firstOrNull() ?: throw CertificateException("empty certificate chain")
        val records = try { tlsa() } catch (_: Exception) { null }
        if (records != null && TlsaMatcher.matches(records, leaf)) {
            lastMode = HnsEngine.Security.TLSA
            return
        }
        if (records?.any { it.type == DnsCodec.TYPE_TLSA } == true) {
            throw CertificateException("TLSA published but no record matches the certificate")
        }
        system.checkServerTrusted(chain, authType)
        lastMode = HnsEngine.Security.CA
    }

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
        system.checkClientTrusted(chain, authType)

    override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers

    companion object {
        /** True when the session's leaf certificate matches one of [records]. */
        fun tlsaBindsSession(records: List<DnsCodec.DnsRecord>, session: SSLSession): Boolean = try {
            TlsaMatcher.matches(records, session.peerCertificates[0] as X509Certificate)
        } catch (_: Exception) {
            false
        }
    }
}
