package one.hns.browser.core.social

import one.hns.browser.core.identity.IdentityStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * A name's first Nostr presence: its kind-0 profile (name, NIP-05 id, optional about) and its
 * NIP-65 relay list (kind 10002), each signed with the name's social key and published to the
 * name's relays.
 */
class NostrSetup(private val publisher: RelayPublisher, private val surface: SocialSurface) {

    /** One signed event and what the relays answered. */
    class Published(val event: JSONObject, val summary: RelayPublisher.Summary) {
        fun toJson(): JSONObject = summary.toJson().put("id", event.getString("id"))
    }

    class Result(val profile: Published, val relays: Published) {
        fun toJson(): JSONObject = JSONObject().put("profile", profile.toJson()).put("relays", relays.toJson())
    }

    /** Throws when the name has no social key. */
    fun run(identity: IdentityStore.Identity, displayName: String? = null, about: String? = null): Result {
        val relays = surface.relaysFor(identity)
        val name = displayName ?: identity.displayName
        val meta = JSONObject().put("name", name).put("display_name", name).put("nip05", surface.nip05For(identity))
        if (about != null) meta.put("about", about)
        val profile = publish(identity, 0, meta.toString(), JSONArray(), relays)
        val list = publish(identity, 10002, "", JSONArray(relays.map { JSONArray().put("r").put(it) }), relays)
        return Result(profile, list)
    }

    private fun publish(identity: IdentityStore.Identity, kind: Int, content: String, tags: JSONArray, relays: List<String>): Published {
        val event = NostrSigner.signEvent(identity, JSONObject().put("kind", kind).put("content", content).put("tags", tags))
        return Published(event, publisher.publish(event, relays))
    }
}
