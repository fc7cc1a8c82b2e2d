package one.hns.browser.core

/**
 * The trust receipt. Every step names WHO vouched for it, and the step names what
 * actually happened — DoH resolution is a trusted resolver, never "proven".
 */
object TrustPath {

    enum class Verdict { VERIFIED_HERE, ON_TRUST, NOT_PROTECTED }

    /** One receipt line: what happened, who vouched for it, and the verdict. */
    data class Step(val what: String, val who: String, val verdict: Verdict)

    /** TLS posture of this load. */
    enum class Tls { TLSA_PINNED, CA, CLEARTEXT }

    /**
     * hnsName defaults to true, so callers describing ordinary hosts must set it to false
     * explicitly.
     */
    data class HnsFacts(
        /** Host that carried the lookup, or null when unknown. */
        val sourceHost: String?,
        /** True when the name was resolved through an ODoH envelope. */
        val oblivious: Boolean,
        val tls: Tls?,
        /** Gateway host serving the content, or null when no gateway was used. */
        val gatewayHost: String? = null,
        /** Content id, or null. */
        val contentId: String? = null,
        /** True when the URL's host was a Handshake name. */
        val hnsName: Boolean = true,
        /** Registry read used for this name, or null. */
        val op: HnsResolver.Op? = null,
        /** True when the content pointer was also found as a `_dnslink.<name>` record. */
        val dnslink: Boolean = false,
        /** Archive origin announced by a `car=` hint, shown but never fetched from. null = no hint. */
        val origin: String? = null,
    )

    /** Derive the trust steps for one load, in order. */
    fun steps(f: HnsFacts): List<Step> {
        val out = ArrayList<Step>()
        /**
         * Resolution, registry and DNSLink steps appear only for Handshake names. Other hosts
         * start the receipt at the TLS step.
         */
        if (f.hnsName) out += if (f.oblivious) {
            Step(
                "Name resolved obliviously (ODoH)",
                "relay ${f.sourceHost ?: "?"} carried it; only ${OdohTransport.DEFAULT_TARGETS.joinToString { it.host }} saw the query, only the relay saw this device",
                Verdict.ON_TRUST,
            )
        } else {
            Step("Name resolved via DoH", f.sourceHost ?: "DoH resolver", Verdict.ON_TRUST)
        }
        // Registry read over RPC — trusted, not proven.
        if (f.hnsName) f.op?.let { op ->
            val src = op.rpcHost.ifEmpty { "a public RPC" }
            out += Step(
                "Name records read from Optimism registry ${op.registry} via $src",
                "RPC trusted, not proven — no Optimism light client on this device",
                Verdict.ON_TRUST,
            )
        }
        if (f.hnsName && f.dnslink) {
            out += Step(
                "Content pointer also published as a DNSLink record (_dnslink.<name>)",
                "the two records agree; both are the resolver's word",
                Verdict.ON_TRUST,
            )
        }
        // The TLS step says exactly what held: a pin is checked here, but the TLSA record
        // itself is only the resolver's word.
        when (f.tls) {
            // This is the only place a VERIFIED_HERE step is produced.
            Tls.TLSA_PINNED -> out += Step(
                "Certificate matches the site's TLSA pin (DANE-EE) — enforced",
                "pin checked on this device; the TLSA record itself is the resolver's word",
                Verdict.VERIFIED_HERE,
            )
            Tls.CA -> out += Step("TLS certificate vouched for by a certificate authority", "system CA store", Verdict.ON_TRUST)
            Tls.CLEARTEXT -> out += Step("Connection is plain HTTP", "no one — anything in transit can read or alter it", Verdict.NOT_PROTECTED)
            // An unknown TLS posture adds no step at all, rather than a CA or cleartext guess.
            null -> {}
        }
        f.gatewayHost?.let { gw ->
            val id = f.contentId?.let { " for $it" } ?: ""
            out += Step("Content served by gateway $gw$id", "the gateway is trusted to serve the bytes matching the content ID; not re-verified here", Verdict.ON_TRUST)
        }
        // Origin announced by car=, never fetched from — shown so reality can be compared.
        f.origin?.let { o ->
            out += Step(
                "Publisher states an archive origin: $o",
                "a car= hint in the zone — shown, not fetched from; the content above came from the gateway",
                Verdict.ON_TRUST,
            )
        }
        /**
         * Added last for every Handshake name, so an HNS load always holds an ON_TRUST step and
         * its summary can never read "Verified here".
         */
        if (f.hnsName) out += Step("No chain proof on this device", "the Handshake chain was not consulted — that is Stage 2 (hnsd SPV)", Verdict.ON_TRUST)
        return out
    }

    /** One-line verdict for the button. Never says "verified" unless everything was. */
    fun summary(steps: List<Step>): String = when {
        // Checked before ON_TRUST so that a cleartext step outranks any trusted step. One
        // NOT_PROTECTED step decides the summary.
        steps.any { it.verdict == Verdict.NOT_PROTECTED } -> "Not protected"
        steps.any { it.verdict == Verdict.ON_TRUST } -> "Partly verified — parts taken on trust"
        // With no step at all nothing was checked.
        steps.isEmpty() -> "Nothing verified here"
        else -> "Verified here"
    }

    private fun mark(v: Verdict) = when (v) {
        Verdict.VERIFIED_HERE -> "✓"
        Verdict.ON_TRUST -> "•"
        Verdict.NOT_PROTECTED -> "✗"
    }

    /** Full receipt text: `mark what` then an indented `who` line, per step. */
    fun render(steps: List<Step>): String = steps.joinToString("\n") { "${mark(it.verdict)} ${it.what}\n   — ${it.who}" }
}
