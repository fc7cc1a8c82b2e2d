package one.hns.browser.core.social

import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Bluesky and Mastodon sessions currently signed in. Every change is
 * pushed to the registered [Listener]s as a seed payload:
 *
 *     { accessJwt, refreshJwt, handle, pds }                 → "bluesky"
 *     { instanceURL, accessToken, clientId, clientSecret,
 *       info, provisioned: [...] }                           → "fediverse"
 *
 * or a `signedOut` payload when the session is cleared.
 */
object Sessions {

    data class Bsky(
        val handle: String,
        val did: String,
        val pds: String,
        val accessJwt: String,
        val refreshJwt: String,
    ) {
        /** The Bluesky seed payload handed to listeners. */
        fun seed(): JSONObject = JSONObject()
            .put("accessJwt", accessJwt)
            .put("refreshJwt", refreshJwt)
            .put("handle", handle)
            .put("pds", pds)
    }

    data class Fedi(
        val instanceURL: String,
        val accessToken: String,
        val clientId: String,
        val clientSecret: String,
        /** Account info of the signed-in user; `acct` is read from it. */
        val info: JSONObject,
    ) {
        /** The Mastodon seed payload handed to listeners, including the
         *  provisioned instance list. */
        fun seed(): JSONObject = JSONObject()
            .put("instanceURL", instanceURL)
            .put("accessToken", accessToken)
            .put("clientId", clientId)
            .put("clientSecret", clientSecret)
            .put("info", info)
            .put("provisioned", JSONArray(PROVISIONED_FEDI_INSTANCES))
    }

    fun interface Listener { fun onSession(kind: String, payload: JSONObject) }

    /** Setting the session notifies every listener with its seed, or with a
     *  signed-out payload naming the default PDS host. */
    @Volatile
    var bsky: Bsky? = null
        set(s) {
            // The initial null is stored without notifying anyone, so listeners hear nothing until
            // the first assignment. The field is set before notifying, so a listener reading
            // Sessions.bsky sees the new value.
            field = s
            val seed = s?.seed() ?: JSONObject().put("signedOut", true)
                .put("pds", URI(BSKY_ORIGIN).host)
            // Each listener is guarded on its own, so one that throws neither stops the rest nor
            // fails the assignment.
            for (l in listeners) try { l.onSession("bluesky", seed) } catch (e: Exception) {}
        }

    /** Setting the session notifies every listener with its seed, or with a
     *  signed-out payload listing the provisioned instances. */
    @Volatile
    var fedi: Fedi? = null
        set(s) {
            // Same order as bsky: store first, then notify.
            field = s
            val seed = s?.seed() ?: JSONObject().put("signedOut", true)
                .put("provisioned", JSONArray(PROVISIONED_FEDI_INSTANCES))
            for (l in listeners) try { l.onSession("fediverse", seed) } catch (e: Exception) {}
        }

    /**
     * Copy-on-write lets a listener add or remove listeners while being notified without breaking
     * the loop, and a listener added mid-loop misses that change.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * Duplicates are kept, so a listener added twice is notified twice.
     */
    fun addListener(l: Listener) { listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    /** The fixed list of provisioned Mastodon instances. */
    val PROVISIONED_FEDI_INSTANCES = listOf("home.example", "grove.example")

    /** Origin of the default PDS, scheme included. */
    const val BSKY_ORIGIN = "https://pds.home.example"
}
