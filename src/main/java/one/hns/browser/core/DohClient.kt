package one.hns.browser.core

import java.net.URI
import java.util.Base64

/**
 * DNS-over-HTTPS client with a multi-endpoint fallback list, optionally
 * preceded by oblivious DoH through an [ObliviousResolver].
 *
 * Transport is an injected [Transport].
 */
class DohClient(
    private val endpoints: List<String> = DEFAULT_DOH,
    private val transport: Transport,
    private val log: (String) -> Unit = { message -> println(message) },
    private val odoh: ObliviousResolver? = null,
) {
    fun interface Transport {
        /** GET `url` and return the status and body. */
        fun get(url: String): Result
    }

    data class Result(val status: Int, val body: ByteArray)

    class DohException(message: String) : Exception(message)

    fun query(name: String, type: Int): DnsCodec.DnsMessage = querySourced(name, type).msg

    /**
     * Query, returning the answer with the host or relay that supplied it.
     * When an [ObliviousResolver] is present every lookup goes through it
     * first; plain DoH is tried when it fails, returns an error rcode or
     * only an empty answer. Each attempt is logged.
     */
    fun querySourced(name: String, type: Int): Sourced {
        val typeName = DnsCodec.TYPE_NAMES[type] ?: type.toString()
        // The same query bytes are sent to the oblivious resolver and to every plain endpoint.
        val query = DnsCodec.buildQuery(name, type, 0)
        val wire = b64url(query)
        // Each reply is parsed and checked against the asked name and type. A mismatch throws, so
        // it counts as a failure of that source.
        val parseChecked = { body: ByteArray ->
            DnsCodec.assertAnswersTo(DnsCodec.parse(body), name, type)
        }

        var lastError: Exception? = null
        // Empty answer held aside: used only if no endpoint gives a real answer.
        var weakAnswer: Sourced? = null

        // --- Oblivious DoH first --------------------------------------------
        if (odoh != null) {
            val label = odoh.label
            try {
                val result = odoh.query(query)
                val msg = parseChecked(result.answer)
                val outcome = "rcode ${msg.rcode}, ${msg.answers.size} answers " +
                    "(via relay ${result.viaRelay})"
                // rcode 0 with no records is held as weak, because another source may still return
                // records.
                if (msg.rcode == 0 && msg.answers.isEmpty()) {
                    // Empty ODoH answer: ask once more obliviously before
                    // treating it as weak.
                    try {
                        val confirm = parseChecked(odoh.query(query).answer)
                        // Two empty oblivious reads are returned at once, without consulting plain
                        // DoH.
                        if (confirm.rcode == 0 && confirm.answers.isEmpty()) {
                            // A second oblivious read: still empty.
                            logOutcome(name, typeName, label, "$outcome — empty confirmed obliviously")
                            return Sourced(confirm, result.viaRelay, true)
                        }
                        // Any other rcode on the second read drops through, and the first empty
                        // answer is kept as weak.
                        if (confirm.rcode == 0 || confirm.rcode == 3) {
                            // The second read has an answer: use it.
                            logOutcome(
                                name, typeName, label,
                                "$outcome — reconfirmed with rcode ${confirm.rcode}, " +
                                    "${confirm.answers.size} answers"
                            )
                            return Sourced(confirm, result.viaRelay, true)
                        }
                    } catch (_: Exception) {
                        // Reconfirmation failed — the first empty stands.
                    }
                    // Set before plain DoH runs, so a later empty from a plain endpoint never
                    // replaces this oblivious one.
                    weakAnswer = Sourced(msg, result.viaRelay, true)
                    logOutcome(name, typeName, label, "$outcome — weak, checking plain DoH")
                } else if (msg.rcode == 0 || msg.rcode == 3) {
                    logOutcome(name, typeName, label, outcome)
                    return Sourced(msg, result.viaRelay, true)
                } else {
                    // Any other rcode: fall back to plain DoH.
                    lastError = DohException("ODoH rcode ${msg.rcode}")
                    logOutcome(name, typeName, label, outcome)
                }
            } catch (e: Exception) {
                // ODoH failed: fall back to plain DoH.
                lastError = e
                logOutcome(name, typeName, label, "FAILED (${e.message ?: e}) — falling back to plain DoH")
            }
        }

        // --- Plain DoH fallback -----------------------------------------------
        for (base in endpoints) {
            // Every branch assigns outcome, so each endpoint is logged exactly once below.
            var outcome: String
            try {
                val res = transport.get("$base?dns=$wire")
                // A non-2xx status skips the body and moves on to the next endpoint.
                if (res.status !in 200..299) {
                    lastError = DohException("DoH ${res.status} from $base")
                    outcome = "http ${res.status}"
                } else {
                    val msg = parseChecked(res.body)
                    outcome = "rcode ${msg.rcode}, ${msg.answers.size} answers"
                    if (msg.rcode == 0 && msg.answers.isEmpty()) {
                        // Keep the first empty answer as a fallback and ask
                        // the other endpoints for a real answer.
                        if (weakAnswer == null) {
                            weakAnswer = Sourced(msg, hostOf(base), false)
                        }
                    } else if (msg.rcode == 0 || msg.rcode == 3 /* NXDOMAIN */) {
                        logOutcome(name, typeName, base, outcome)
                        return Sourced(msg, hostOf(base), false)
                    } else {
                        lastError = DohException("DoH rcode ${msg.rcode} from $base")
                    }
                }
            } catch (e: Exception) {
                lastError = e
                outcome = e.message ?: e.toString()
            }
            logOutcome(name, typeName, base, outcome)
        }
        // Any empty answer is preferred over an error. The last error is thrown only when nothing
        // answered.
        weakAnswer?.let { return it }
        throw lastError ?: DohException("no DoH endpoint answered")
    }

    private fun hostOf(base: String): String = try {
        // A relative or opaque URI has no host, so the whole string is used in the log instead.
        URI(base).host ?: base
    } catch (_: Exception) {
        base
    }

    private fun logOutcome(name: String, typeName: String, base: String, outcome: String) {
        val host = hostOf(base)
        try {
            log("DoH $name $typeName @ $host: $outcome")
        } catch (_: Exception) {
            // The log sink is diagnostic only: a throwing sink must never
            // turn a resolved lookup into a failed one.
        }
    }

    /** A DNS answer with the host or relay that supplied it and whether it came obliviously. */
    data class Sourced(val msg: DnsCodec.DnsMessage, val source: String, val oblivious: Boolean)

    companion object {
        // Public HNS-aware DoH endpoints, tried in order.
        val DEFAULT_DOH = listOf(
            "https://doh.browser.example/dns-query",
            "https://hnsdoh.com/dns-query",
            "https://dns.easyhns.com/dns-query",
        )

        /** DoH GET parameter encoding: base64url, no padding. */
        fun b64url(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
