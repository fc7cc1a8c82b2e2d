package one.hns.browser.core

/**
 * A resolver that sends DNS queries through an oblivious relay.
 *
 * It returns raw DNS message bytes, not a resolved address.
 */
interface ObliviousResolver {
    /** A human-readable name for this resolver. */
    val label: String

    /** @return the raw DNS response message; it carries its own RCODE. */
    fun query(dnsWire: ByteArray): ObliviousAnswer
}
