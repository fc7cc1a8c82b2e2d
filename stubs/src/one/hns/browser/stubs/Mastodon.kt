// Stands in for the Mastodon instances (home.example, grove.example): accounts and their access tokens in memory, GET /api/v1/accounts/verify_credentials.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

object Mastodon {
    val HOSTS = listOf("home.example", "grove.example")

    /** Access token -> "host id username"; JVM-wide. */
    @Suppress("UNCHECKED_CAST")
    private val tokens = System.getProperties().let { p ->
        synchronized(p) { p.getOrPut("stubs.mastodon") { ConcurrentHashMap<String, String>() } }
    } as MutableMap<String, String>

    fun start() = HOSTS.forEach { h -> WebHost.route(h) { ex -> serve(h, ex) } }

    /** Makes [username]'s account on [host] if it has none, and an access token for it. */
    fun token(host: String, username: String): String {
        val id = tokens.values.firstOrNull { it.split(' ').let { (h, _, u) -> h == host && u == username } }?.split(' ')?.get(1)
            ?: (100000 + tokens.size).toString()
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
        tokens[token] = "$host $id $username"
        return token
    }

    /** Revokes a token, as the account's owner can from the instance's settings. */
    fun revoke(token: String) { tokens.remove(token) }

    private fun serve(host: String, ex: HttpExchange) {
        if (ex.requestURI.path != "/api/v1/accounts/verify_credentials")
            return WebHost.send(ex, 404, "application/json", """{"error":"Record not found"}""")
        val who = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]?.split(' ')
        if (who == null || who[0] != host) return WebHost.send(ex, 401, "application/json", """{"error":"The access token is invalid"}""")
        val (_, id, username) = who
        WebHost.send(ex, 200, "application/json", JSONObject().put("id", id).put("username", username).put("acct", username)
            .put("display_name", username).put("locked", false).put("bot", false)
            .put("note", "").put("url", "https://$host/@$username").put("followers_count", 0).put("following_count", 0)
            .put("statuses_count", 0).put("source", JSONObject().put("privacy", "public").put("note", "")).toString())
    }
}
