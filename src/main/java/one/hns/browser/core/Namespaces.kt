/*
 * Maps a URL scheme, a bare host or a content-pointer kind to a fixed Blocked notice that explains
 * why the name cannot be opened here and, where given, what was kept from leaking. forScheme looks
 * the scheme up in BY_SCHEME, forHost matches host suffixes, and forPointer picks a notice in a
 * when and sometimes copies it with a different detail or leak. Each lookup lowercases its input
 * first, so matching ignores case. The notices are shared immutable values, and no lookup keeps
 * state between calls.
 */
package one.hns.browser.core

import java.util.Locale

/**
 * Name systems and transports that exist beside ordinary DNS without sharing its trust root.
 */
object Namespaces {

    /**
     * Immutable, so forPointer can change detail or leak through copy without altering the shared
     * constants; a null leak means the notice makes no claim about what was withheld.
     */
    data class Blocked(
        val namespace: String,
        val title: String,
        val detail: String,
        /** What is still being protected even though this name cannot be viewed. */
        val leak: String?
    )

    /**
     * Returned both for the "onion" scheme and for hosts ending in ".onion", so its text has to
     * suit both routes.
     */
    private val TOR = Blocked("tor", "Tor onion services",
        "Onion addresses are resolved inside the Tor network and verified by the onion service key " +
            "\u2014 never by DNS. This browser has no Tor circuit yet.",
        "This address was NOT sent to any DNS resolver, DoH endpoint, or search engine.")

    private val ENS = Blocked("ens", "Ethereum Name Service",
        "Resolving a .eth name needs an ENS lookup against an Ethereum node. It is a different " +
            "namespace from Handshake and from ICANN DNS.",
        "The name was NOT resolved through Handshake \u2014 the owner of a Handshake 'eth' TLD must never receive ENS traffic.")

    private val NOSTR = Blocked("nostr", "Nostr",
        "npub/nprofile/nevent identifiers are key-addressed events fetched from relays; there is no " +
            "resolver to ask. The Android app has no Nostr client yet (the desktop browser does).",
        "The identifier was NOT sent to a DNS resolver or search engine.")

    private val ATPROTO = Blocked("atproto", "AT Protocol",
        "at:// and did: identifiers are authenticated by DID documents. The Android app cannot fetch " +
            "or verify them yet.", null)

    private val ACTIVITYPUB = Blocked("activitypub", "ActivityPub",
        "Fediverse identifiers need WebFinger + ActivityPub fetches. Not supported in the Android app yet.", null)

    private val WEB3 = Blocked("web3", "web3:// (ERC-4804)",
        "web3:// URLs are EVM calls against an Ethereum RPC node. Not supported in the Android app.", null)

    private val TORRENT = Blocked("bittorrent", "BitTorrent",
        "magnet:/bittorrent:// content is fetched from the DHT and verified by infohash. Not supported " +
            "in the Android app yet.", null)

    private val GEMINI = Blocked("gemini", "Gemini",
        "gemini:// is supported in the desktop browser but not in the Android app yet.", null)

    private val HYPER = Blocked("hyper", "Hypercore",
        "hyper:// archives are supported in the desktop browser but not in the Android app yet.", null)

    private val SSB = Blocked("ssb", "Secure Scuttlebutt",
        "ssb:// is supported in the desktop browser but not in the Android app yet.", null)

    /**
     * Reachable only through forPointer("swarm"), because BY_SCHEME has no swarm key.
     */
    private val SWARM = Blocked("swarm", "Swarm (bzz)",
        "This name points at Swarm content (an EIP-1577 swarm-ns contenthash). This browser has no " +
            "Swarm transport.",
        "Nothing was fetched: the pointer was refused by name rather than falling through to an address somebody else controls.")

    /**
     * Fallback for any pointer kind forPointer does not list; its leak text is also reused by the
     * hyper and bt pointer notices.
     */
    private val UNKNOWN_POINTER = Blocked("unsupported-pointer", "This content pointer",
        "The name publishes a content pointer whose codec this browser recognises but cannot fetch.",
        "Nothing was fetched: the pointer was refused by name rather than falling through to an address somebody else controls.")

    /**
     * A name published a content pointer that this browser cannot fetch. [protocol] is the kind of
     * pointer.
     */
    fun forPointer(protocol: String): Blocked = when (protocol.lowercase()) {
        "swarm" -> SWARM
        "hyper" -> HYPER.copy(
            detail = "This name's hyper= pointer names a hypercore drive. Not supported in the Android app yet.",
            leak = UNKNOWN_POINTER.leak)
        // bt= pointers and `magnet:`/`bittorrent://` addresses are the same kind of content: a
        // torrent, fetched from the DHT and verified by infohash.
        "bittorrent", "bt" -> TORRENT.copy(
            detail = "This name's bt= pointer names torrent content, fetched from the DHT and " +
                "verified by infohash. Not supported in the Android app yet.",
            leak = UNKNOWN_POINTER.leak)
        else -> UNKNOWN_POINTER.copy(
            detail = "The name publishes a content pointer of kind '$protocol' that this browser " +
                "recognises but cannot fetch.")
    }

    /**
     * Keys must be lowercase because forScheme lowercases before the lookup; aliases share one
     * notice, e.g. "magnet", "bittorrent" and "bt" all give TORRENT.
     */
    private val BY_SCHEME: Map<String, Blocked> = mapOf(
        "onion" to TOR,
        "ens" to ENS,
        "nostr" to NOSTR,
        "at" to ATPROTO, "did" to ATPROTO,
        "activitypub" to ACTIVITYPUB,
        "web3" to WEB3,
        "magnet" to TORRENT, "bittorrent" to TORRENT, "bt" to TORRENT,
        "gemini" to GEMINI,
        "hyper" to HYPER, "dat" to HYPER,
        "ssb" to SSB
    )

    /**
     * Any scheme that is not listed, e.g. "https", gives null.
     */
    fun forScheme(scheme: String): Blocked? = BY_SCHEME[scheme.lowercase()]

    /** Bare hosts (no scheme) isolate like the scheme form does, rather than leaking to DNS. */
    fun forHost(rawHost: String?): Blocked? {
        // Null and empty input stop here; a host of only spaces gets past this check, becomes ""
        // on the next line, matches neither suffix and also gives null.
        if (rawHost.isNullOrEmpty()) return null
        // Drops one trailing root dot so that fully qualified names match: " Vitalik.ETH. "
        // becomes "vitalik.eth" and returns ENS.
        val h = rawHost.trim().lowercase().removeSuffix(".")
        return when {
            // The suffix includes the dot, so a bare "onion" or "eth" host returns null rather
            // than a notice.
            h.endsWith(".onion") -> TOR
            h.endsWith(".eth") -> ENS
            else -> null
        }
    }
}
