// Stands in for the public DNS inside the namespace hns (its resolv.conf names it): UDP 53 on 203.0.113.7 gives the web host's
// address to the outside names /etc/hosts lists and to every name under the zones of the registry's public hosts; others are NXDOMAIN.
package one.hns.browser.stubs

import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Message
import org.xbill.DNS.Rcode
import org.xbill.DNS.Section
import org.xbill.DNS.Type
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

object Dns {
    /** The public hosts of the names the registry issues: <label>.wildroot.io and <name>.hns.one. */
    val ZONES = listOf("wildroot.io", "hns.one")

    fun start() {
        val p = System.getProperties()
        synchronized(p) { if (p.getProperty("stubs.dns") != null) return; p.setProperty("stubs.dns", WebHost.ADDRESS) }
        val address = InetAddress.getByName(WebHost.ADDRESS)
        val socket = DatagramSocket(53, address)
        val known = WebHost.names().toSet()
        Thread({
            while (true) {
                val packet = DatagramPacket(ByteArray(512), 512)
                socket.receive(packet)
                runCatching { answer(packet.data.copyOf(packet.length), known, address) }
                    .onSuccess { socket.send(DatagramPacket(it, it.size, packet.socketAddress)) }
            }
        }, "dns").apply { isDaemon = true; start() }
    }

    private fun answer(wire: ByteArray, known: Set<String>, address: InetAddress): ByteArray {
        val q = Message(wire)
        val question = q.question
        val host = question.name.toString(true).lowercase()
        val r = Doh.responseTo(q)
        when {
            host !in known && ZONES.none { host.endsWith(".$it") } -> r.header.rcode = Rcode.NXDOMAIN
            question.type == Type.A -> r.addRecord(ARecord(question.name, DClass.IN, 60, address), Section.ANSWER)
        }
        return r.toWire()
    }
}
