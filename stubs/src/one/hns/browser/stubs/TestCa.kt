// Stands in for the public certificate authorities: a test CA, made at start and trusted by this JVM, signs the stand-ins' certificates.
package one.hns.browser.stubs

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.File
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object TestCa {
    private val PASS = "changeit".toCharArray()

    /** The CA's key and certificate, one per JVM: kept in the system properties, which every Robolectric sandbox shares. */
    private val ca: KeyStore.PrivateKeyEntry = System.getProperties().let { p ->
        synchronized(p) {
            p.getOrPut("stubs.ca") {
                val key = keyPair()
                val cert = sign(X500Name("CN=HNS Test CA"), key.public, key.private, X500Name("CN=HNS Test CA"), null)
                trust(cert)
                KeyStore.PrivateKeyEntry(key.private, arrayOf(cert))
            } as KeyStore.PrivateKeyEntry
        }
    }

    val certificate: X509Certificate get() = ca.certificate as X509Certificate

    /** An SSLContext for a server that presents a certificate for [names], signed by the test CA. */
    fun serverContext(names: List<String>): SSLContext {
        val key = keyPair()
        val cert = sign(X500Name("CN=${names.first()}"), key.public, ca.privateKey, X500Name("CN=HNS Test CA"), names)
        return serverContext(key.private, cert, certificate)
    }

    /** An SSLContext for a server presenting [chain] with [key] (a self-signed chain works too). */
    fun serverContext(key: PrivateKey, vararg chain: X509Certificate): SSLContext {
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("server", key, PASS, chain) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    fun keyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /** A certificate for [subject] signed by [signer]; [names] null makes a CA certificate. */
    fun sign(subject: X500Name, pub: PublicKey, signer: PrivateKey, issuer: X500Name, names: List<String>?): X509Certificate {
        val now = System.currentTimeMillis()
        val b = JcaX509v3CertificateBuilder(issuer, BigInteger(64, SecureRandom()), Date(now - 86_400_000L),
            Date(now + 365 * 86_400_000L), subject, pub)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(names == null))
        if (names != null) b.addExtension(Extension.subjectAlternativeName, false,
            GeneralNames(names.map { GeneralName(GeneralName.dNSName, it) }.toTypedArray()))
        return JcaX509CertificateConverter().getCertificate(b.build(JcaContentSignerBuilder("SHA256withECDSA").build(signer)))
    }

    /** Makes the JVM's default trust (javax.net.ssl.trustStore) the test CA, before any client is built. */
    private fun trust(cert: X509Certificate) {
        val f = File.createTempFile("hns-test-ca", ".p12").apply { deleteOnExit() }
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("hns-test-ca", cert) }
        f.outputStream().use { ks.store(it, PASS) }
        System.setProperty("javax.net.ssl.trustStore", f.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", String(PASS))
    }
}
