package one.hns.browser.core

/**
 * Address model: what a typed or navigated input resolves to.
 */
sealed class Route {
    /**
     * rest is appended right after host with no separator added.
     */
    data class Hns(val host: String, val rest: String) : Route() {
        val url: String get() = "hns://$host$rest"
    }

    data class Ipfs(val id: String, val rest: String, val ipns: Boolean, val valid: Boolean) : Route() {
        /**
         * The ipns flag only picks the scheme; valid has no effect on the built url.
         */
        val url: String get() = (if (ipns) "ipns://" else "ipfs://") + id + rest
    }

    data class Arweave(val txid: String, val rest: String, val valid: Boolean) : Route() {
        val url: String get() = "ar://$txid$rest"
    }

    /** A blocked namespace key, with the address as shown to the user. */
    data class Blocked(val info: Namespaces.Blocked, val shown: String) : Route()

    data class Load(val url: String) : Route()

    data class Search(val query: String) : Route()
}
