package one.hns.browser.core

import java.net.URI
import one.hns.browser.core.crypto.Keccak256

/**
 * Resolves a name by reading its registry on Optimism over plain
 * eth_call. Tries the name's contenthash first, then the DNS records
 * stored on-chain: a TXT pointer, else the A record plus its TLSA
 * records. The HTTP transport is supplied by the caller.
 */
class OpResolver(
    private val rpc: Rpc,
    private val rpcUrls: List<String> = DEFAULT_OP_RPC_URLS,
    private val log: (String) -> Unit = {},
) {
    /** Minimal JSON-RPC POST transport supplied by the host. */
    fun interface Rpc {
        fun post(url: String, jsonBody: String): Result
    }

    data class Result(val status: Int, val body: String)

    class RpcException(message: String) : Exception(message)

    sealed class Outcome {
        /** The chain spoke: bind this resolution, skip DNS. */
        data class Found(val resolution: HnsResolver.Resolution) : Outcome()

        /** The chain gave no answer for this name: host proceeds with DNS. */
        data class Fall(val reason: String) : Outcome()
    }

    /**
     * Resolves [host] against the [registry]. [source] is passed
     * through to the resulting resolution.
     */
    fun resolve(
        host: String,
        registry: String,
        source: HnsResolver.Source? = null,
    ): Outcome {
        val fqdn = host.lowercase().removeSuffix(".")
        val session = Session()
        val node =
            try {
                namehash(fqdn)
            } catch (e: Exception) {
                return fall(fqdn, "$fqdn is not a namehashable name (${e.message})")
            }
        // 1. Which resolver serves this name's records?
        val resolver: String =
            try {
                session.call(registry, SEL_RESOLVER + node).let { o ->
                    if (o.size >= 32) "0x" + toHex(o.copyOfRange(12, 32)) else ""
                }
            } catch (e: Exception) {
                return fall(fqdn, "no Optimism RPC answered (${e.message})")
            }
        if (resolver == ZERO_ADDRESS) {
            return fall(fqdn, "registry $registry has no resolver for $fqdn")
        }
        // 2. The name's contenthash, if one is published.
        try {
            val blob = decodeBytes(session.call(resolver, SEL_CONTENTHASH + node))
            if (blob.isNotEmpty()) {
                when (val c = Contenthash.decode(blob)) {
                    is Contenthash.Content.Found ->
                        return Outcome.Found(
                            HnsResolver.fromPointer(
                                c.pointer,
                                false,
                                null,
                                source,
                                op(registry, session),
                            ),
                        )
                    is Contenthash.Content.Unusable ->
                        return Outcome.Found(
                            HnsResolver.Resolution.UnsupportedPointer(
                                c.protocol,
                                source,
                                op(registry, session),
                            ),
                        )
                    Contenthash.Content.None -> {}
                }
            }
        } catch (e: Exception) {
            // No usable contenthash: fall through to the on-chain DNS records.
        }
        // 3. Are any DNS records stored for this name at all?
        val nameKey = dnsNameKey(fqdn)
        try {
            session.call(resolver, SEL_HAS_DNS_RECORDS + node + nameKey).let { o ->
                if (o.size < 32 || o[31].toInt() != 1) {
                    return fall(fqdn, "registry $registry holds no records for $fqdn")
                }
            }
        } catch (e: Exception) {
            return fall(fqdn, "no Optimism RPC answered (${e.message})")
        }
        // 4. TXT, A and TLSA records are read in parallel.
        val tlsaName = "_443._tcp.$fqdn"  // TLSA owner name for port 443
        val reads =
            listOf(
                { record(session, resolver, node, fqdn, DnsCodec.TYPE_TXT) },
                { record(session, resolver, node, fqdn, DnsCodec.TYPE_A) },
                { record(session, resolver, node, tlsaName, DnsCodec.TYPE_TLSA) },
            )
        val results = arrayOfNulls<List<RR>>(3)
        val failures = arrayOfNulls<Exception>(3)
        reads.mapIndexed { i, fetch ->
            Thread {
                try {
                    results[i] = fetch()
                } catch (e: Exception) {
                    failures[i] = e
                }
            }.apply {
                isDaemon = true
                start()
            }
        }.forEach { it.join() }
        failures.firstOrNull { it != null }?.let { e ->
            return fall(fqdn, "no Optimism RPC answered (${e.message})")
        }
        val txtSet = results[0]!!
        val aSet = results[1]!!
        val tlsaSet = results[2]!!
        // parseRRset skips owner names, so each record gets fqdn as its owner.
        val txtRecords =
            txtSet.map { rr ->
                DnsCodec.DnsRecord(
                    name = fqdn,
                    type = DnsCodec.TYPE_TXT,
                    ttl = rr.ttl,
                    txt = DnsCodec.txtStrings(rr.rdata),
                )
            }
        val texts = Pointers.txtStringsFrom(txtRecords)
        Pointers.pointerFrom(texts)?.let { pointer ->
            return Outcome.Found(
                HnsResolver.fromPointer(pointer, false, Pointers.originFrom(texts), source, op(registry, session)),
            )
        }
        val ipv4 =
            aSet.find { it.type == DnsCodec.TYPE_A && it.rdata.size == 4 }?.rdata?.joinToString(".") {
                (it.toInt() and 0xFF).toString()
            } ?: return fall(fqdn, "$fqdn has no A record in registry $registry")
        if (!AddressGuard.isPublicAddress(ipv4)) {
            return Outcome.Found(HnsResolver.Resolution.Blocked(ipv4, source, op(registry, session)))
        }
        val tlsaRecords =
            tlsaSet.filter { it.type == DnsCodec.TYPE_TLSA && it.rdata.size > 3 }.map { rr ->
                DnsCodec.DnsRecord(
                    name = tlsaName,
                    type = DnsCodec.TYPE_TLSA,
                    ttl = rr.ttl,
                    usage = rr.rdata[0].toInt() and 0xFF,
                    selector = rr.rdata[1].toInt() and 0xFF,
                    matchingType = rr.rdata[2].toInt() and 0xFF,
                    certData = rr.rdata.copyOfRange(3, rr.rdata.size),
                )
            }
        return Outcome.Found(HnsResolver.Resolution.Site(ipv4, source, tlsaRecords, op(registry, session)))
    }

    /** One resolution's RPC calls; remembers which endpoint answered last. */
    private inner class Session {
        // The endpoint that last answered.
        @Volatile
        var used: String? = null

        /** Runs one eth_call, trying each configured endpoint in turn. */
        fun call(
            to: String,
            data: ByteArray,
        ): ByteArray {
            var last: Exception? = null
            for (url in rpcUrls) {
                try {
                    val body =
                        """{"jsonrpc":"2.0","id":1,"method":"eth_call",""" +
                            """"params":[{"to":"$to","data":"0x${toHex(data)}"},"latest"]}"""
                    val r = rpc.post(url, body)
                    val s = r.status
                    if (s in 200..299) {
                        // JSON-RPC errors ride inside a 200 body.
                        if (ERROR_OBJ_RE.containsMatchIn(r.body)) {
                            last = RpcException(ERROR_RE.find(r.body)?.groupValues?.get(1) ?: "")
                            continue
                        }
                        val resultHex = RESULT_RE.find(r.body)?.groupValues?.get(1) ?: ""
                        used = url
                        return hex(resultHex)
                    }
                    // Any other status: try the next endpoint.
                    last = RpcException("HTTP " + s)
                } catch (e: Exception) {
                    last = e
                }
            }
            throw last ?: RpcException("no Optimism RPC endpoint is configured")
        }

        val rpcHost: String
            get() = try {
                URI(used ?: "").host ?: used ?: ""
            } catch (e: Exception) { used ?: "" }
    }

    private fun op(registry: String, session: Session): HnsResolver.Op {
        return HnsResolver.Op(registry, session.rpcHost)
    }

    /** Logs the reason and falls back to DNS. */
    private fun fall(host: String, why: String): Outcome {
        log("$host: $why — falling back to DNS")
        return Outcome.Fall(why)
    }

    /** Reads one RRset of [type] for [owner] from the resolver. */
    private fun record(session: Session, resolver: String, node: ByteArray, owner: String, type: Int): List<RR> {
        val ret = session.call(resolver, SEL_DNS_RECORD + node + dnsNameKey(owner) + u16word(type))
        return parseRRset(decodeBytes(ret))
    }

    companion object {
        /** Default timeout for Optimism lookups, in milliseconds. */
        const val DEFAULT_OP_TIMEOUT_MS = 4000L
        val DEFAULT_OP_RPC_URLS =
            listOf(
                "https://mainnet.optimism.io",
                "https://optimism-rpc.publicnode.com",
            )

        val SEL_RESOLVER = hex(
            "0x0178b8bf",
        )
        val SEL_CONTENTHASH = hex("0xbc1c58d1")
        val SEL_HAS_DNS_RECORDS = hex("0x4cbf6ba4")
        val SEL_DNS_RECORD = hex("0xa8fa5682")

        private val RESULT_RE = Regex(
            """"result"\s*:\s*"0x([0-9a-fA-F]*)"""",
        )
        // The message is captured: it becomes the fallback reason.
        private val ERROR_RE =
            Regex(
                """"error"\s*:\s*\{[^}]*?"message"\s*:\s*"((?:[^"\\]|\\.)*)"""",
            )
        private val ERROR_OBJ_RE = Regex(""""error"\s*:\s*\{""")
        private const val ZERO_ADDRESS = "0x0000000000000000000000000000000000000000"
        val OP_NS_RE = Regex("""^(?:0x)?([0-9a-f]{40})\._op\.?$""", RegexOption.IGNORE_CASE)

        fun hex(s: String): ByteArray {
            val clean = s.removePrefix("0x")
            require(clean.length % 2 == 0) { "odd-length hex" }
            return ByteArray(clean.length / 2) {
                clean.substring(it * 2, it * 2 + 2).toInt(16).toByte()
            }
        }

        fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

        /**
         * Namehash: starting from a 32-byte zero root, folds in the
         * keccak of each label from the last one to the first.
         */
        fun namehash(name: String): ByteArray {
            var node = ByteArray(32)
            if (name.isEmpty()) return node
            for (label in name.split('.').asReversed()) {
                require(label.isNotEmpty()) { "empty label in \"$name\"" }
                node = Keccak256.hash(node, Keccak256.hash(label.toByteArray()))
            }
            return node
        }

        /** DNS wire form: length-prefixed labels followed by a zero byte. */
        fun wireName(name: String): ByteArray {
            val out = ArrayList<Byte>(name.length + 2)
            for (label in name.split('.')) {
                val bytes = label.toByteArray()
                require(bytes.isNotEmpty() && bytes.size <= 63) { "bad label \"$label\"" }
                out.add(bytes.size.toByte())
                for (b in bytes) out.add(b)
            }
            out.add(0)
            return out.toByteArray()
        }

        /** Keccak-256 of the lowercased name's wire form. */
        fun dnsNameKey(fqdn: String): ByteArray = Keccak256.hash(wireName(fqdn.lowercase().removeSuffix(".")))

        /** The registry named by the first NS target matching [OP_NS_RE], or null. */
        fun opRegistryFor(nsTargets: List<String>): String? {
            for (ns in nsTargets) {
                val m = OP_NS_RE.find(ns) ?: continue
                return "0x" + m.groupValues[1].lowercase()
            }
            return null
        }

        /** Decodes one dynamic `bytes` return value. Every offset
         *  is provider-supplied: out-of-bounds offsets or lengths
         *  return empty. */
        fun decodeBytes(ret: ByteArray): ByteArray {
            if (ret.size < 64) return ByteArray(0)
            val offset = smallWord(ret, 0) ?: return ByteArray(0)
            if (offset + 32 > ret.size) return ByteArray(0)
            val len = smallWord(ret, offset) ?: return ByteArray(0)
            if (offset + 32 + len.toLong() > ret.size) return ByteArray(0)
            return ret.copyOfRange(offset + 32, offset + 32 + len)
        }

        /** 32-byte word that must fit 2^31-1; anything wider gives null. */
        private fun smallWord(b: ByteArray, at: Int): Int? {
            for (i in 0 until 28) if (b[at + i].toInt() != 0) return null
            val v =
                (b[at + 28].toLong() and 0xFF shl 24) or
                    (b[at + 29].toLong() and 0xFF shl 16) or
                    (b[at + 30].toLong() and 0xFF shl 8) or
                    (b[at + 31].toLong() and 0xFF)
            return if (v <= Int.MAX_VALUE) v.toInt() else null
        }

        private fun skipName(b: ByteArray, start: Int): Int {
            var i = start
            while (true) {
                if (i >= b.size) return -1
                val len = b[i].toInt() and 0xFF
                if (len == 0) return i + 1
                if (len > 63) return -1
                i += 1 + len
            }
        }

        /** Wire-format RRset → records. Bounds-checked at every
         *  step; parsing stops at the first record that runs past
         *  the end. */
        fun parseRRset(b: ByteArray): List<RR> {
            val out = mutableListOf<RR>()
            var i = 0
            while (i < b.size) {
                val after = skipName(b, i)
                if (after < 0 || after + 10 > b.size) break
                val type = ((b[after].toInt() and 0xFF) shl 8) or (b[after + 1].toInt() and 0xFF)
                val ttl =
                    ((b[after + 4].toLong() and 0xFF) shl 24) or
                        ((b[after + 5].toLong() and 0xFF) shl 16) or
                        ((b[after + 6].toLong() and 0xFF) shl 8) or
                        (b[after + 7].toLong() and 0xFF)
                val rdLen = ((b[after + 8].toInt() and 0xFF) shl 8) or (b[after + 9].toInt() and 0xFF)
                val end = after + 10 + rdLen
                if (end > b.size) break
                out.add(RR(type, ttl, b.copyOfRange(after + 10, end)))
                i = end
            }
            return out
        }

        private fun u16word(n: Int): ByteArray {
            val w = ByteArray(32)
            w[30] = (n shr 8).toByte()
            w[31] = (n and 0xFF).toByte()
            return w
        }

        /** One resource record of an RRset, rdata in wire format. */
        data class RR(val type: Int, val ttl: Long, val rdata: ByteArray)
    }
}
