// Stands in for the content the IPFS and Arweave networks hold: files by address, which storage adds and the gateways serve.
package one.hns.browser.stubs

import java.util.concurrent.ConcurrentHashMap

object Content {
    /** "ipfs/<cid>", "ipns/<key>" or "ar/<txid>" -> path ("/index.html") -> bytes; JVM-wide. */
    @Suppress("UNCHECKED_CAST")
    val roots = System.getProperties().let { p ->
        synchronized(p) { p.getOrPut("stubs.content") { ConcurrentHashMap<String, Map<String, ByteArray>>() } }
    } as MutableMap<String, Map<String, ByteArray>>
}
