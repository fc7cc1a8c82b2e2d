/*
 * Drives HnsResolver end to end against two in-memory stubs: a DohClient transport that answers
 * wire-format DNS queries from the `zone` map, and an OpResolver transport that answers JSON-RPC
 * call bodies from the `contenthash` and `chain` maps. Each test fills those maps first and then
 * calls resolve. The stubs read the maps on every call, so entries added after construction are
 * still seen. The first test covers DNS pointers, DNSLink, a conflict, NXDOMAIN and a failing
 * server. The second covers a TLD whose NS record points at an on-chain registry.
 */
package one.hns.browser.core

import java.util.Base64
import one.hns.browser.core.HnsResolver.Resolution
import org.bouncycastle.crypto.digests.KeccakDigest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** HnsResolver as HnsEngine builds it, over a DoH server and an Optimism RPC answered here. */
class HnsResolverTest {
    private val cidV0 = "QmRAQB6YaCyidP37UdDnjFY5vQuiBrcqdyoW1CuDgwxkD4"
    private val cidV1 = "bafybeifvwm7b2rn6dbnzgcheosbwgv2tj7qsm3mqwcojby7wesqm3b63di"
    private val ipnsKey = "k51qzi5uqu5dlvj2baxnqndepeb86cbk3ng7n3i46uzyxzyqj2xjonzllnv0v8"
    private val txid = "q1tiCBsdMF540Nqtss0jRws_rrZa9zcGJ3mLchnqIGE"
    /**
     * Both addresses are 0x plus 40 hex digits, and the chain stub answers a call only when its
     * `to` equals one of these strings exactly.
     */
    private val registry = "0x" + "ab".repeat(20)
    private val resolverAddr = "0x" + "cd".repeat(20)
    private val src = HnsResolver.Source("doh.test", false)
    private val viaOp = HnsResolver.Op(registry, "rpc.test")

    // ── DoH: (name, type) -> rdata; a name with no entry at all is NXDOMAIN ──
    private val zone = HashMap<Pair<String, Int>, List<ByteArray>>()
    /**
     * This is the HTTP status the DoH stub reports, and setting it to 500 makes every later lookup
     * in the same test fail.
     */
    private var dohStatus = 200

    /**
     * This replaces the rdata list for (name, type). Even with no rdata the name then exists, so
     * its other types answer empty rather than NXDOMAIN.
     */
    private fun put(name: String, type: Int, vararg rdata: ByteArray) { zone[name to type] = rdata.toList() }

    private val doh = DohClient(listOf("https://doh.test/dns-query"), { url ->
        val query = Base64.getUrlDecoder().decode(url.substringAfter("dns="))
        val q = DnsCodec.parse(query).questions.single()
        val rrs = zone[q.name to q.type].orEmpty()
        // The reply is NXDOMAIN only when no type at all is stored for the name, so a stored name
        // queried for a missing type gets an empty NOERROR answer.
        val nx = zone.keys.none { it.first == q.name }
        var reply = query.copyOf()
        // The reply reuses the query's header and question. Byte 2 = 0x81 marks a response with
        // recursion desired, byte 3 carries recursion available plus rcode 3 or 0, and byte 7 is
        // the low byte of the answer count.
        reply[2] = 0x81.toByte(); reply[3] = (if (nx) 0x83 else 0x80).toByte(); reply[7] = rrs.size.toByte()
        // Each answer points back to the question name at offset 12, then repeats the type's low
        // byte, class 1, a TTL of 1*256+44 = 300 seconds and a two-byte rdata length.
        for (rd in rrs) reply += byteArrayOf(0xC0.toByte(), 12, 0, q.type.toByte(), 0, 1, 0, 0, 1, 44,
            (rd.size shr 8).toByte(), rd.size.toByte()) + rd
        DohClient.Result(dohStatus, reply)
    }, log = {})

    // ── Optimism: contenthash per name, RRsets per (owner, type) ──
    private val contenthash = HashMap<String, ByteArray>()
    private val chain = HashMap<Pair<String, Int>, ByteArray>()

    private fun keccak(vararg parts: ByteArray): ByteArray = KeccakDigest(256).run {
        parts.forEach { update(it, 0, it.size) }
        ByteArray(32).also { doFinal(it, 0) }
    }
    /**
     * Labels are folded from the right starting at 32 zero bytes, so blog.op hashes to
     * keccak(keccak(zeros, keccak(op)), keccak(blog)). The stub matches this against the call's
     * first argument.
     */
    private fun node(name: String) =
        name.split('.').reversed().fold(ByteArray(32)) { n, l -> keccak(n, keccak(l.toByteArray())) }
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    /**
     * This gives a 32-byte big-endian word holding n in its last four bytes; for example, 32
     * becomes 31 zero bytes and then 0x20.
     */
    private fun word(n: Int) = ByteArray(32).also { for (i in 0..3) it[31 - i] = (n shr (8 * i)).toByte() }
    /**
     * This encodes a single dynamic bytes value as offset 32, length, data, then zeros up to a
     * 32-byte boundary. For example, 38 bytes of data get (32 - 6) % 32 = 26 padding bytes, 128 in
     * all.
     */
    private fun abiBytes(b: ByteArray) = word(32) + word(b.size) + b + ByteArray((32 - b.size % 32) % 32)
    private fun wire(name: String) = name.split('.').fold(ByteArray(0)) { a, l -> a + l.length.toByte() + l.toByteArray() } + 0
    private fun a(ip: String) = ip.split('.').map { it.toInt().toByte() }.toByteArray()
    private fun txt(vararg s: String) = s.fold(ByteArray(0)) { a, t -> a + t.length.toByte() + t.toByteArray() }
    /**
     * This builds one wire record with class 1 and TTL 300. Only one byte of the type and of the
     * rdata length is written, so the types and rdata used here stay below 256.
     */
    private fun rrset(owner: String, type: Int, rdata: ByteArray) =
        wire(owner) + byteArrayOf(0, type.toByte(), 0, 1, 0, 0, 1, 44, 0, rdata.size.toByte()) + rdata

    private val op = OpResolver({ _, body ->
        val call = JSONObject(body).getJSONArray("params").getJSONObject(0)
        val to = call.getString("to")
        val data = call.getString("data").removePrefix("0x")
        val names = contenthash.keys + chain.keys.map { it.first.removePrefix("_443._tcp.") }
        val name = names.firstOrNull { hex(node(it)) == data.substring(8, 72) }
        val owners = listOfNotNull(name, name?.let { "_443._tcp.$it" })
        // The second argument must be the Keccak hash of the wire form of the name or of its
        // _443._tcp owner. Calls too short to have one leave owner null.
        val owner = owners.firstOrNull { data.length >= 136 && hex(keccak(wire(it))) == data.substring(72, 136) }
        val result = when {
            // The registry answers with the resolver address left-padded to a word, 12 zero bytes
            // plus 20, or with a zero word for an unknown name.
            data.startsWith("0178b8bf") && to == registry ->
                if (name == null) ByteArray(32) else ByteArray(12) + unhex(resolverAddr.drop(2))
            // Every other call must go to the resolver address, and anything the stub does not
            // recognise becomes a JSON-RPC error.
            to != resolverAddr -> null
            data.startsWith("bc1c58d1") -> abiBytes(contenthash[name] ?: ByteArray(0))
            // This returns 1 only when the hashed owner is the name itself and some chain entry
            // exists for the name or its TLSA owner.
            data.startsWith("4cbf6ba4") -> word(if (owner == name && chain.keys.any { it.first in owners }) 1 else 0)
            // The record type is read from the hex after digit 136, and a missing (owner, type)
            // entry yields empty bytes.
            data.startsWith("a8fa5682") ->
                abiBytes(chain[owner to data.substring(136).toInt(16)]?.let { rrset(owner!!, data.substring(136).toInt(16), it) } ?: ByteArray(0))
            else -> null
        }
        OpResolver.Result(200, if (result == null) """{"jsonrpc":"2.0","id":1,"error":{"code":-32000,"message":"bad call"}}"""
            else """{"jsonrpc":"2.0","id":1,"result":"0x${hex(result)}"}""")
    }, listOf("https://rpc.test/"), log = {})

    private val resolver = HnsResolver(doh, op, {})

    @Test
    fun dnsRecordsResolveToSitesAndContent() {
        put("site", 1, a("93.184.216.34"))
        put("site", 2)
        put("ipfs.site", 16, txt("ipfs=$cidV0"), txt("car=https://car.example/x"))
        put("ipfs.site", 1, a("93.184.216.34"))
        put("_dnslink.ipfs.site", 16, txt("dnslink=/ipfs/$cidV0/"))
        put("_dnslink.ipns.site", 16, txt("dnslink=/ipns/$ipnsKey/docs"))
        put("ar.site", 16, txt("v=spf1 -all"), txt("ar=$txid"))
        put("bt.site", 16, txt("bt=" + "A".repeat(40)))
        put("two.site", 16, txt("ipfs=$cidV0"))
        put("_dnslink.two.site", 16, txt("dnslink=/ipfs/$cidV1"))

        // The input is lowercased and its trailing dot dropped before lookup.
        assertEquals(Resolution.Site("93.184.216.34", src), resolver.resolve("Site."))
        // The TXT pointer wins over the A record; the matching DNSLink corroborates it.
        assertEquals(Resolution.Ipfs(cidV0, src, "", "https://car.example/x", dnslink = true), resolver.resolve("ipfs.site"))
        // ipns.site has only a _dnslink record, so the key and the /docs path come from DNSLink
        // alone.
        assertEquals(Resolution.Ipns(ipnsKey, src, "/docs", dnslink = true), resolver.resolve("ipns.site"))
        // The unrelated TXT string stored before ar= is passed over.
        assertEquals(Resolution.Arweave(txid, src), resolver.resolve("ar.site"))
        assertEquals(Resolution.UnsupportedPointer("bittorrent", src), resolver.resolve("bt.site"))
        val conflict = resolver.resolve("two.site") as Resolution.PointerConflict
        assertEquals(Resolution.PointerConflict("two.site", Pointers.Pointer.Ipfs(cidV0), Pointers.Pointer.Ipfs(cidV1), src), conflict)
        assertTrue(conflict.reason, conflict.reason.contains("ipfs $cidV0/") && conflict.reason.contains("ipfs $cidV1/"))
        // No entry of any type means NXDOMAIN, which maps to Unregistered.
        assertEquals(Resolution.Unregistered, resolver.resolve("nothere.site"))

        // A lookup that could not be asked never reads as an unregistered name.
        dohStatus = 500
        try {
            resolver.resolve("nothere")
            fail("an unanswered lookup resolved")
        } catch (_: HnsResolver.UnreachableException) {}
    }

    @Test
    fun tldDelegatedToOptimism() {
        // The NS target is 40 hex digits followed by _op. The stub answers only the lowercase
        // registry string, so these results need the resolver to lowercase that label.
        put("op", 2, wire("AB".repeat(20) + "._op"))
        contenthash["blog.op"] = unhex("e30101701220b5b33e1d45be185b9308e474836357534fe1266d90b09c90e3f624a0cd87db1a")
        contenthash["swarm.op"] = unhex("e40101fa011b20" + "11".repeat(32))
        chain["vault.op" to 1] = a("10.0.0.5")
        chain["www.op" to 1] = a("93.184.216.34")
        chain["_443._tcp.www.op" to 52] = byteArrayOf(3, 1, 1) + ByteArray(32) { 7 }
        chain["txt.op" to 16] = txt("ar=$txid")
        put("plain.op", 1, a("1.1.1.1"))

        assertEquals(Resolution.Ipfs(cidV1, src, op = viaOp), resolver.resolve("blog.op"))
        assertEquals(Resolution.UnsupportedPointer("swarm", src, viaOp), resolver.resolve("swarm.op"))
        assertEquals(Resolution.Arweave(txid, src, viaOp), resolver.resolve("txt.op"))
        // A non-public address on chain is refused, not loaded.
        assertEquals(Resolution.Blocked("10.0.0.5", src, viaOp), resolver.resolve("vault.op"))
        val site = resolver.resolve("www.op") as Resolution.Site
        assertEquals(listOf("93.184.216.34", src, viaOp), listOf(site.address, site.source, site.op))
        val tlsa = site.tlsa!!.single()
        assertEquals(listOf(3, 1, 1), listOf(tlsa.usage, tlsa.selector, tlsa.matchingType))
        assertEquals(hex(ByteArray(32) { 7 }), hex(tlsa.certData!!))
        // A name the registry has no resolver for falls back to DNS.
        assertEquals(Resolution.Site("1.1.1.1", src), resolver.resolve("plain.op"))
    }
}
