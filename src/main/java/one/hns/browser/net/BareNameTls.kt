package one.hns.browser.net

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * TLS for dotless names (sites on a bare TLD). The platform sends SNI only for names with a dot,
 * so these sockets set it explicitly.
 */
object BareNameTls {

    /** A factory whose sockets send SNI = [host]; null when [host] is no valid SNI name. */
    fun socketFactory(tm: X509TrustManager, host: String): SSLSocketFactory? {
        val sni = try { SNIHostName(host) } catch (_: IllegalArgumentException) { return null }
        val inner = SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }.socketFactory
        return object : SSLSocketFactory() {
            fun sni(s: Socket): Socket {
                if (s is SSLSocket) s.sslParameters = s.sslParameters.apply { serverNames = listOf(sni) }
                return s
            }
            override fun getDefaultCipherSuites(): Array<String> = inner.defaultCipherSuites
            override fun getSupportedCipherSuites(): Array<String> = inner.supportedCipherSuites
            override fun createSocket(): Socket = sni(inner.createSocket())
            override fun createSocket(s: Socket, h: String?, p: Int, autoClose: Boolean): Socket =
                sni(inner.createSocket(s, h, p, autoClose))
            override fun createSocket(h: String, p: Int): Socket = sni(inner.createSocket(h, p))
            override fun createSocket(h: String, p: Int, la: InetAddress, lp: Int): Socket =
                sni(inner.createSocket(h, p, la, lp))
            override fun createSocket(a: InetAddress, p: Int): Socket = sni(inner.createSocket(a, p))
            override fun createSocket(a: InetAddress, p: Int, la: InetAddress, lp: Int): Socket =
                sni(inner.createSocket(a, p, la, lp))
        }
    }
}
