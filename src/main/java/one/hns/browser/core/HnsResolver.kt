package one.hns.browser.core

import java.util.concurrent.ConcurrentHashMap

/**
 * The DNS front door. Decides what a host name points at, and reports
 * where the answer came from.
 */
class HnsResolver(
    private val doh: DohClient,
    private val op: OpResolver? = null,
    private val log: (String) -> Unit = {},
) {
    /** Where a name's answer came from. */
    data class Source(val host: String, val oblivious: Boolean)

    /** An OP registry and the RPC host it is reached through. */
    data class Op(val registry: String, val rpcHost: String)

    /** What a host IS. */
    sealed class Resolution {
        /** An address record at the name. */
        data class Site(
            val address: String,
            override val source: Source? = null,
            val tlsa: List<DnsCodec.DnsRecord>? = null,
            override val op: Op? = null,
        ) : Resolution()

        /** A blocked name. */
        data class Blocked(
            val address: String,
            override val source: Source? = null,
            override val op: Op? = null,
        ) : Resolution()

        /** An IPFS pointer in the name's TXT records. */
        data class Ipfs(
            val cid: String,
            override val source: Source? = null,
            val path: String = "",
            /** Origin taken from the name's TXT records. */
            val car: String? = null,
            /** True when the pointer came from the _dnslink record. */
            val dnslink: Boolean = false,
            override val op: Op? = null,
        ) : Resolution()

        data class Ipns(
            val key: String,
            override val source: Source? = null,
            val path: String = "",
            val dnslink: Boolean = false,
            override val op: Op? = null,
        ) : Resolution()

        data class Arweave(
            val txid: String,
            override val source: Source? = null,
            override val op: Op? = null,
        ) : Resolution()

        /** bittorrent / hyper: recognized pointers with no resolution of their own. */
        data class UnsupportedPointer(
            val protocol: String,
            override val source: Source? = null,
            override val op: Op? = null,
        ) : Resolution()

        /** The name's own TXT pointer and its DNSLink pointer disagree. */
        data class PointerConflict(
            val host: String,
            val direct: Pointers.Pointer,
            val dnslink: Pointers.Pointer,
            override val source: Source? = null,
        ) : Resolution() {
            val reason get() = host + " publishes two content pointers that disagree: " +
                direct.show() + " at the name and " + dnslink.show() + " in its DNSLink record"
        }

        /** Both address lookups answered, with no address. */
        object Unregistered : Resolution()

        /**
         * Unregistered has neither a source nor an op, so both default to null.
         */
        open val source: Source? get() = null
        open val op: Op? get() = null
    }

    // Means the lookup could not be made, never that the name is absent.
    class UnreachableException(message: String) : Exception(message)

    /**
     * The OP registry found from a TLD's NS records, cached per TLD for
     * OP_NS_TTL_MS — "no registry" is cached the same way as a registry.
     */
    private data class OpDelegation(val registry: String?, val source: Source?, val at: Long)
    private val opDelegations = ConcurrentHashMap<String, OpDelegation>()

    private fun opDelegation(tld: String): OpDelegation {
        val now = System.currentTimeMillis()
        /**
         * A cached entry is reused for OP_NS_TTL_MS from its fetch time, 300000 ms, then
         * refetched.
         */
        opDelegations[tld]?.let { if (now - it.at < OP_NS_TTL_MS) return it }
        val sourced = try {
            doh.querySourced(tld, DnsCodec.TYPE_NS)
        } catch (_: Exception) {
            null
        }
        val targets = sourced?.msg?.answers?.filter { it.type == DnsCodec.TYPE_NS }?.mapNotNull { it.target }.orEmpty()
        val fresh = OpDelegation(
            registry = OpResolver.opRegistryFor(targets),
            source = sourced?.let { Source(it.source, it.oblivious) },
            at = now,
        )
        /**
         * Only an answered NS query is cached, including one that names no registry; a failed
         * query is returned uncached so the next call asks again.
         */
        if (sourced != null) opDelegations[tld] = fresh
        return fresh
    }

    // Order: OP sidecar, TXT and DNSLink pointers, A, then AAAA. Throws IllegalArgumentException
    // for an empty name or IPv4 literal, and UnreachableException when an address lookup could not
    // be asked.
    fun resolve(hostRaw: String): Resolution {
        // "Example.COM." becomes "example.com".
        val host = hostRaw.lowercase().removeSuffix(".")
        if (host.isEmpty() || host.matches(IPV4_RE)) throw IllegalArgumentException("not a name: $hostRaw")

        // OP sidecars are consulted first for names under a TLD with an OP
        // registry. A fall-through continues with the direct DoH lookups below.
        if (op != null && host.contains('.')) {
            // The TLD is the last label: "a.b.hns" gives "hns". Single-label names never reach the
            // OP path.
            val delegation = opDelegation(host.substringAfterLast('.'))
            if (delegation.registry != null) {
                when (val viaOp = op.resolve(host, delegation.registry, delegation.source)) {
                    is OpResolver.Outcome.Found -> return viaOp.resolution
                    is OpResolver.Outcome.Fall -> {}
                }
            }
        }

        // _dnslink lookup runs alongside the name's own TXT lookup.
        var dnslink: DohClient.Sourced? = null
        // The side thread catches its own failures, so dnslink stays null when the _dnslink query
        // throws.
        val side = Thread {
            dnslink = try { doh.querySourced("_dnslink.$host", DnsCodec.TYPE_TXT) } catch (_: Exception) { null }
        }.apply { isDaemon = true; start() }
        val sourced: DohClient.Sourced? = try { doh.querySourced(host, DnsCodec.TYPE_TXT) } catch (_: Exception) { null }
        // Read dnslink only after join, which both waits for the side query and makes its write
        // visible here.
        side.join()

        fun src(s: DohClient.Sourced?) = s?.let { Source(it.source, it.oblivious) }
        val txt = Pointers.txtStringsFrom(sourced?.msg?.answers.orEmpty())
        val dnslinkTxt = Pointers.txtStringsFrom(dnslink?.msg?.answers.orEmpty())
        val merged = Pointers.mergePointers(
            Pointers.pointerFrom(txt),
            Pointers.dnslinkPointerFrom(dnslinkTxt),
        )

        // A conflict wins over both pointers, so neither is followed. Its source prefers the
        // name's own TXT answer over the DNSLink answer.
        merged.conflict?.let { (direct, dnslinkPointer) ->
            return Resolution.PointerConflict(host, direct, dnslinkPointer, src(sourced) ?: src(dnslink))
        }
        merged.pointer?.let { pointer ->
            val car = if (pointer is Pointers.Pointer.Ipfs) Pointers.originFrom(txt) else null
            // Pointers found over plain DoH carry no OP registry.
            return fromPointer(pointer, merged.dnslink, car, src(sourced) ?: src(dnslink), op = null)
        }

        var v4: DohClient.Sourced?
        var v4err: Exception?
        try {
            v4 = doh.querySourced(host, DnsCodec.TYPE_A)
            v4err = null
        } catch (e: Exception) {
            v4 = null
            v4err = e
        }
        val aAnswer = v4?.msg?.answers
            ?.firstOrNull { it.type == DnsCodec.TYPE_A && it.address?.matches(IPV4_RE) == true }
        // The regex match guarantees address is non-null here.
        if (aAnswer != null) return if (AddressGuard.isPublicAddress(aAnswer.address)) Resolution.Site(aAnswer.address!!, src(v4))
            else Resolution.Blocked(aAnswer.address!!, src(v4))

        var v6: DohClient.Sourced?
        var v6err: Exception?
        try {
            v6 = doh.querySourced(host, DnsCodec.TYPE_AAAA)
            v6err = null
        } catch (e: Exception) {
            v6 = null
            v6err = e
        }
        val quadAnswer = v6?.msg?.answers
            ?.firstOrNull { it.type == DnsCodec.TYPE_AAAA && it.address != null }
        if (quadAnswer != null) return if (AddressGuard.isPublicAddress(quadAnswer.address)) Resolution.Site(quadAnswer.address!!, src(v6))
            else Resolution.Blocked(quadAnswer.address!!, src(v6))

        // Both address families answered with nothing -> true absence. If either failed,
        // we simply could not ask: degrade, never speak for a name we cannot observe.
        if (v4 != null && v6 != null) return Resolution.Unregistered
        val why = v4err ?: v6err
        throw UnreachableException("the address lookup for $host could not be asked: ${why?.message ?: "no DoH endpoint answered"}")
    }

    /** TLSA records published for the host at that TCP port, or null if the lookup failed. */
    fun tlsa(host: String, port: Int = 443): List<DnsCodec.DnsRecord>? = try {
        val h = host.lowercase().removeSuffix(".")
        // Type 52 is TLSA, queried at "_443._tcp.example.com" for the default port. The filter
        // drops any other record types in the answer.
        doh.query("_$port._tcp.$h", DnsCodec.TYPE_TLSA).answers.filter { it.type == DnsCodec.TYPE_TLSA }
    } catch (_: Exception) {
        null
    }

    companion object {
        private const val OP_NS_TTL_MS = 5 * 60 * 1000L
        val CID_RE = Pointers.CID_RE
        val ARTX_RE = Pointers.ARTX_RE
        val IPV4_RE = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

        /** Map a bare pointer to its resolution. */
        fun fromPointer(p: Pointers.Pointer, dnslink: Boolean, car: String?, source: Source?, op: Op?): Resolution =
            when (p) {
                is Pointers.Pointer.Ipfs -> Resolution.Ipfs(p.cid, source, p.path, car, dnslink, op)
                is Pointers.Pointer.Ipns -> Resolution.Ipns(p.key, source, p.path, dnslink, op)
                is Pointers.Pointer.Arweave -> Resolution.Arweave(p.txid, source, op)
                is Pointers.Pointer.Bittorrent -> Resolution.UnsupportedPointer("bittorrent", source, op)
                is Pointers.Pointer.Hyper -> Resolution.UnsupportedPointer("hyper", source, op)
            }
    }
}
