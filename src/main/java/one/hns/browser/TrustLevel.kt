package one.hns.browser

/**
 * How a site's connection was established.
 */
enum class TrustLevel {
    /** No navigation yet. */
    NONE,
    /**
     * Reordering entries changes their ordinal values and compareTo order.
     */
    RESOLVING,
    SECURE,
    /** HNS-DoH. */
    DOH,
    /** HNS-DoH with a TLSA pin of the cert. */
    DOH_TLSA,
    /** Routed through a gateway. */
    GATEWAY,
    INSECURE,
    /** Internal page. */
    INTERNAL,
    /** Handled by the search engine. */
    SEARCH,
}
