// Stands in for the IPFS and Arweave HTTP gateways: serves Content's roots (seeded from stubs/content.txt) and answers their probes.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLConnection

/**
 * Serves files held in Content.roots: IPFS hosts answer /ipfs/<cid>/… and /ipns/<key>/…, and
 * Arweave hosts answer /<txid>/…. start seeds the roots once per JVM from a text file of "root
 * path contents" lines. Unlike a real gateway, which fetches any CID from the network, this one
 * answers 404 for a root it does not hold, unless the root is an identity CID whose bytes it
 * decodes inline.
 */
object Gateways {
    val IPFS = listOf("content-gateway.example", "gateway.pinata.cloud")
    val ARWEAVE = listOf("arweave.net", "permagate.io", "ar-io.dev")

    fun start() {
        val p = System.getProperties()
        synchronized(p) { if (p.getProperty("stubs.gateways") != null) return; p.setProperty("stubs.gateways", IPFS[0]) }
        File("stubs/content.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { l ->
            val (root, path, file) = l.split(' ', limit = 3)
            Content.roots.merge(root, mapOf(path to file.toByteArray())) { a, b -> a + b }
        }
        IPFS.forEach { host ->
            WebHost.route(host) { ex ->
                val m = Regex("^/(ipfs|ipns)/([^/]+)(/.*)?$").find(ex.requestURI.path)
                    ?: return@route WebHost.send(ex, 404, "text/plain", "IPFS gateway: /ipfs/<cid>/… or /ipns/<key>/…")
                serve(ex, "${m.groupValues[1]}/${m.groupValues[2]}", m.groups[3]?.value)
            }
        }
        ARWEAVE.forEach { host ->
            WebHost.route(host) { ex ->
                val m = Regex("^/([^/]+)(/.*)?$").find(ex.requestURI.path)
                    ?: return@route WebHost.send(ex, 200, "application/json", "{\"network\":\"arweave.N.1\"}")
                serve(ex, "ar/${m.groupValues[1]}", m.groups[2]?.value)
            }
        }
    }

    /** A file of [root] at [path] ("/" is the root's index.html; null is the root itself, which a directory redirects to with a slash). */
    fun serve(ex: HttpExchange, root: String, path: String?) {
        val files = Content.roots[root] ?: inline(root.substringAfter('/'))?.let { mapOf("" to it) }
            ?: return WebHost.send(ex, 404, "text/plain", "$root is not held by this gateway")
        val p = path ?: ""
        val (name, file) = files[p]?.let { p to it } ?: files[p + "index.html"]?.takeIf { p.endsWith("/") }?.let { "index.html" to it }
            ?: files[""]?.takeIf { p == "/" }?.let { "" to it } ?: (p to null)
        when {
            file != null -> reply(ex, 200, URLConnection.guessContentTypeFromName(name)
                ?: URLConnection.guessContentTypeFromStream(file.inputStream()) ?: "application/octet-stream", file)
            files.keys.any { it.startsWith("$p/") } -> { ex.responseHeaders.add("Location", ex.requestURI.path + "/"); reply(ex, 301, "text/plain", ByteArray(0)) }
            else -> WebHost.send(ex, 404, "text/plain", "no $p in $root")
        }
    }

    /** The bytes an identity CID carries inline ("bafkqaaa" is the empty file), or null for any other id. */
    private fun inline(cid: String): ByteArray? {
        if (!cid.startsWith("b")) return null
        val out = ByteArrayOutputStream()
        var acc = 0; var bits = 0
        for (c in cid.substring(1)) {
            acc = (acc shl 5) or "abcdefghijklmnopqrstuvwxyz234567".indexOf(c).takeIf { it >= 0 }.let { it ?: return null }
            bits += 5
            if (bits >= 8) { bits -= 8; out.write(acc shr bits and 0xff) }
        }
        val b = out.toByteArray()
        return if (b.size >= 4 && b[0].toInt() == 1 && b[2].toInt() == 0 && b[3] + 4 == b.size) b.copyOfRange(4, b.size) else null
    }
}
