// Stands in for the Optimism JSON-RPC endpoints: eth_call on the HIP-5 registries that TLD NS records `<address>._op.` name, holding the Zone records under those TLDs.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import org.bouncycastle.crypto.digests.KeccakDigest
import org.bouncycastle.util.encoders.Hex
import org.xbill.DNS.NSRecord
import org.xbill.DNS.Name
import org.xbill.DNS.Section
import org.xbill.DNS.Type

object OpRpc {
    val HOSTS = listOf("mainnet.optimism.io", "optimism-rpc.publicnode.com")
    private val RESOLVER = selector("resolver(bytes32)")
    private val CONTENTHASH = selector("contenthash(bytes32)")
    private val HAS_DNS_RECORDS = selector("hasDNSRecords(bytes32,bytes32)")
    private val DNS_RECORD = selector("dnsRecord(bytes32,bytes32,uint16)")
    private val REGISTRY = Regex("^([0-9a-f]{40})\\._op\\.$")

    fun start() {
        val p = System.getProperties()
        synchronized(p) { if (p.getProperty("stubs.oprpc") != null) return; p.setProperty("stubs.oprpc", HOSTS[0]) }
        HOSTS.forEach { WebHost.route(it, ::rpc) }
    }

    private fun rpc(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString()
        // Each field is the first match of its name anywhere in the body, not a parsed request, so
        // the block tag in params is never read and every call runs on the current Zone, where a
        // real node runs eth_call at the block it is given.
        fun field(name: String) = Regex("\"$name\"\\s*:\\s*(\"[^\"]*\"|[0-9]+)").find(body)?.groupValues?.get(1)
        fun reply(member: String) = WebHost.send(ex, 200, "application/json", "{\"jsonrpc\":\"2.0\",\"id\":${field("id") ?: "null"},$member}")
        fun error(code: Int, message: String) = reply("\"error\":{\"code\":$code,\"message\":\"$message\"}")
        if (ex.requestMethod != "POST") return WebHost.send(ex, 405, "text/plain", "JSON-RPC over POST")
        // A real Optimism endpoint also answers other methods, such as eth_chainId and
        // eth_blockNumber; here every method but eth_call gets -32601.
        if (field("method") != "\"eth_call\"") return error(-32601, "the method does not exist/is not available")
        val to = field("to")?.trim('"')?.lowercase()?.removePrefix("0x")
        val data = field("data")?.trim('"')?.removePrefix("0x")?.takeIf { it.length % 2 == 0 }?.let { Hex.decode(it) }
        if (to == null || data == null || to.length != 40) return error(-32602, "invalid argument 0: to and data")
        val out = call(to, data) ?: return error(3, "execution reverted")
        reply("\"result\":\"0x${Hex.toHexString(out)}\"")
    }

    /** The registry at [to] (its own resolver) running [data]; an address with no registry has no code, and returns nothing. */
    private fun call(to: String, data: ByteArray): ByteArray? {
        val names = Zone.names().filter { it.labels() > 2 && registryOf(Name(it, it.labels() - 2)) == to }
        if (names.isEmpty()) return ByteArray(0)
        val sel = data.copyOf(4)
        val node = data.copyOfRange(4, 36.coerceAtMost(data.size))
        val owner = if (data.size >= 68) names.firstOrNull { keccak(it.toWireCanonical()).contentEquals(data.copyOfRange(36, 68)) } else null
        val served = owner != null && names.any { namehash(it).contentEquals(node) && owner.subdomain(it) }
        return when {
            sel.contentEquals(RESOLVER) -> ByteArray(12) + (if (names.any { namehash(it).contentEquals(node) }) Hex.decode(to) else ByteArray(20))
            sel.contentEquals(CONTENTHASH) -> bytes(ByteArray(0))
            sel.contentEquals(HAS_DNS_RECORDS) -> ByteArray(31) + (if (served) 1 else 0).toByte()
            sel.contentEquals(DNS_RECORD) && data.size >= 100 -> {
                val type = ((data[98].toInt() and 0xff) shl 8) or (data[99].toInt() and 0xff)
                bytes(if (served) Zone.find(owner!!, type).fold(ByteArray(0)) { a, r -> a + r.toWire(Section.ANSWER) } else ByteArray(0))
            }
            else -> null
        }
    }

    /** The registry a TLD's NS record names, if any. */
    private fun registryOf(tld: Name) = Zone.find(tld, Type.NS).firstNotNullOfOrNull { REGISTRY.find((it as NSRecord).target.toString().lowercase())?.groupValues?.get(1) }

    /** ENS namehash: keccak(parent node + keccak(label)), from the root. */
    private fun namehash(name: Name): ByteArray = (name.labels() - 2 downTo 0).fold(ByteArray(32)) { node, i ->
        keccak(node + keccak(name.getLabelString(i).lowercase().toByteArray()))
    }

    /** ABI encoding of one dynamic `bytes` return value. */
    private fun bytes(b: ByteArray) = word(32) + word(b.size) + b + ByteArray((32 - b.size % 32) % 32)
    private fun word(n: Int) = ByteArray(28) + byteArrayOf((n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte())
    private fun selector(signature: String) = keccak(signature.toByteArray()).copyOf(4)
    private fun keccak(b: ByteArray) = ByteArray(32).also { KeccakDigest(256).apply { update(b, 0, b.size) }.doFinal(it, 0) }
}
