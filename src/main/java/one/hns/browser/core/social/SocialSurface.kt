package one.hns.browser.core.social

import java.net.URI
import java.security.NoSuchAlgorithmException
import one.hns.browser.core.crypto.Nip19
import one.hns.browser.core.identity.ClaimFlow
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.identity.NameRules
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The phone's Social bridge surface.
 *
 * Ops are registered into [ops] by name. [handle] consults it, so the
 * Social surface answers exactly the registered ops and nothing else.
 * The built-in `state` op lists the claimed identities and each
 * identity's public Nostr identity.
 */
class SocialSurface(
    private val identities: IdentityStore,
    private val log: (String) -> Unit = { println(it) },
) {
    fun interface Host {
        fun openTab(url: String)
    }

    /** A registered op. The value goes back in the envelope, or null. */
    fun interface Op {
        @Throws(InterruptedException::class, NoSuchAlgorithmException::class, JSONException::class)
        fun run(args: JSONObject, host: Host): Any?
    }

    /** The bridge envelope:
     *  `{"id", "ok":true,"value":…}` or
     *  `{"id", "ok":false,"code":…,"message":…}`. */
    class Envelope private constructor(
        val ok: Boolean,
        val value: Any?,
        val code: String?,
        val message: String?,
    ) {
        fun toJson(id: Any?): String {
            val obj = JSONObject()
            // With a null id the "id" key is left out entirely.
            if (id != null) obj.put("id", id)
            obj.put("ok", ok)
            // A null value is written as JSON null, so a success envelope always carries "value".
            if (ok) obj.put("value", value ?: JSONObject.NULL)
            else {
                obj.put("code", code)
                obj.put("message", message)
            }
            return obj.toString()
        }

        companion object {
            fun ok(value: Any?) = Envelope(true, value, null, null)
            fun err(code: String, message: String) = Envelope(false, null, code, message)
        }
    }

    /** Ops keyed by name; [register] adds or replaces one. */
    private val ops = LinkedHashMap<String, Op>()
    // Registering under an existing name, including "state", replaces the earlier op.
    fun register(name: String, op: Op) { ops[name] = op }

    /** Registers the `state` op: the claimed identities with their
     *  NIP-05 identifier and public Nostr key and relays. */
    init {
        register("state") { _, _ ->
            val all = try {
                identities.identities().filter { it.claimed }
            } catch (e: Exception) {
                // A store failure is reported as an "error" state with an empty list, not thrown,
                // so handle still returns an ok envelope for it.
                return@register JSONObject()
                    .put("state", "error")
                    .put("message", e.message ?: "")
                    .put("identities", JSONArray())
            }
            if (all.isEmpty()) {
                return@register JSONObject().put("state", "no-vault").put("identities", JSONArray())
            }
            // List the main identity first (if claimed), then the other
            // claimed ones.
            val main = identities.main()
            // Main comes first only if it is claimed. The remaining claimed identities are matched
            // by name, so main never appears twice. An unclaimed main is already absent from all.
            val ordered = listOfNotNull(main)
                .filter { it.claimed } +
                all.filter { it.name != main?.name }
            JSONObject()
                .put("state", "ready")
                .put("identities", JSONArray(ordered.map { identity ->
                    val nostr = identity.keys["nostr"]
                    JSONObject()
                        .put("name", identity.name)
                        .put("nip05", nip05For(identity))
                        .put("social", if (nostr == null) JSONObject.NULL else JSONObject()
                            .put("pubkey", nostr.publicKey)
                            .put("npub", Nip19.encodeNpub(ClaimFlow.hex(nostr.publicKey)))
                            .put("relays", JSONArray(relaysFor(identity))))
                }))
        }
    }

    /** Dispatch one call. Failures of an op come back as an error
     *  envelope instead of an exception. */
    fun handle(op: String, args: JSONObject, openTab: (String) -> Unit): Envelope {
        val action = ops[op]
            ?: return Envelope.err("Unavailable", "$op is not available on the phone yet")
        val started = System.currentTimeMillis()
        return try {
            // Wraps the plain openTab callback as a Host for each run.
            Envelope.ok(action.run(args) { openTab(it) })
        } catch (e: Exception) {
            // Elapsed time is logged only for failed ops.
            val ms = System.currentTimeMillis() - started
            log("[social] op=$op failed after ${ms}ms — ${e.message ?: e}")
            // Op failures use the same "Unavailable" code as an unknown op, so a caller can tell
            // them apart only by message.
            Envelope.err("Unavailable", e.message ?: e.toString())
        }
    }

    /** The host of the identity's public URL as a NIP-05 identifier
     *  (`_@host`). Falls back to [NameRules.publicHost] when there is no
     *  public URL or it has no parsable host. */
    fun nip05For(id: IdentityStore.Identity): String {
        val public = id.addresses?.publicUrl
        val host = public?.let { runCatching { URI(it).host }.getOrNull() }
            ?: NameRules.publicHost(id.name)
        return "_@$host"
    }

    /** Per-identity relay list: [relayOverrides] if it returns one, else
     *  the shared default set. */
    fun relaysFor(id: IdentityStore.Identity): List<String> =
        relayOverrides(id) ?: DEFAULT_RELAYS

    /** Hook returning an identity's relay list, or null for the defaults. */
    var relayOverrides: (IdentityStore.Identity) -> List<String>? = { null }

    companion object {
        val DEFAULT_RELAYS = listOf(
            "wss://relay.damus.io",
            "wss://nos.lol",
            "wss://relay.primal.net",
            "wss://nostr.mom",
            "wss://offchain.pub",
        )
    }
}
