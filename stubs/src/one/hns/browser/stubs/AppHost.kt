// Stands in for a web app's host at an ICANN name: its page, and its Handshake app manifest at /.well-known/hnsapp.json.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange

object AppHost {
    /** The app's own host: its manifest lists https://app.example.org (so not its http:// origin). */
    const val HOST = "app.example.org"
    /** A copy of the app on another host, whose manifest names an entry the app's id does not own. */
    const val COPY = "copy.example.org"
    /** The release deployed: 1 asks for names only; 2 adds sign-in (NIP-98) and reading the main name. */
    @Volatile var release = 2

    /** (Re)routes both hosts to this instance. */
    fun start() {
        WebHost.route(HOST, ::serve)
        WebHost.route(COPY, ::serve)
    }

    private fun serve(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: HOST).substringBefore(':').lowercase()
        when (ex.requestURI.path) {
            "/" -> WebHost.send(ex, 200, "text/html", "<!doctype html><html><head><meta charset=\"utf-8\"><title>Example Notes</title>" +
                "</head><body><h1>Example Notes</h1><p>Notes signed with your Handshake name.</p></body></html>")
            "/.well-known/hnsapp.json" -> WebHost.send(ex, 200, "application/hnsapp+json", manifest(host))
            else -> WebHost.send(ex, 404, "text/plain", "not found")
        }
    }

    private fun manifest(host: String): String {
        val r = release
        val caps = if (r >= 2) """{"cap":"identity.authenticate"}""" else ""
        val permissions = if (r >= 2) """"permissions":{"identity":"read"},""" else ""
        return """{"manifest_version":1,"id":"$HOST","app":{"name":"Example Notes","version":"$r"},""" +
            """"ui":{"entry":["https://$host"]},"capabilities":[$caps],$permissions"tlds":[]}"""
    }
}
