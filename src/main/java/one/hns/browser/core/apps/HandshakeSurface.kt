package one.hns.browser.core.apps

import java.net.URI
import kotlin.text.Charsets
import one.hns.browser.core.crypto.Nip19
import one.hns.browser.core.identity.ClaimFlow
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.identity.NameRules
import one.hns.browser.core.identity.Nip98
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Handshake client surface that installed apps reach through the in-page
 * `window.handshake` provider ([SHIM_JS]).
 *
 *  - The app behind a request is recognized from its origin via
 *    [AppStore.appForOrigin], never from anything the page says.
 *  - Names are granted to an app only through `names.request`, which records the
 *    choice with [AppStore.grant].
 *  - `auth.token` is rate limited per app by [TokenBucket] and mints a NIP-98
 *    header with the granted name's key, so an app never holds a key.
 *
 * Error codes: `UserDeclined`, `OutOfScope`, `Unavailable`, `NotGranted`,
 * `RateLimited`.
 *
 * **Operations:**
 *  - **Implemented:** `version`, `status`, `names.primary`, `names.list`,
 *    `names.request`, `identity`, `auth.token`.
 *  - **Recognized but not implemented:** `records.get|propose`, `names.claim`,
 *    `content.*` → `OutOfScope`.
 *
 * **No private keys cross this boundary.** A signature only ever comes back as
 * `auth.token`'s `Authorization: Nostr …` string.
 *
 * Transport-agnostic: the bridge parses the inbound JSON, calls [handle], and
 * sends the resulting envelope back into the page.
 */
class HandshakeSurface(
    private val store: AppStore,
    private val identities: IdentityStore,
    private val bucket: TokenBucket = TokenBucket(),
    private val host: String = "wildroot-android",
    private val log: (String) -> Unit = { println(it) },
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 }
) {

    /**
     * Interposes a name-picker on `names.request`. The model carries the TLD
     * filter; the return is the name the user chose, or null if they cancelled.
     */
    fun interface Picker {
        @Throws(InterruptedException::class)
        fun pick(model: PickerModel): String?
    }
    // A null tld means the items were not filtered.
    data class PickerModel(val appId: String, val appName: String, val tld: String?, val items: List<PickerItem>)
    // isPrimary is true for at most one item, and only when the primary survived the TLD filter.
    data class PickerItem(val name: String, val alreadyGranted: Boolean, val isPrimary: Boolean)
    // While this is null, names.request always answers UserDeclined.
    var picker: Picker? = null

    /** The result of one [handle] call: a success value or a structured error. */
    class Envelope private constructor(val ok: Boolean, val value: Any?, val code: String?, val message: String?) {
        fun toJson(id: Any?): String {
            val o = JSONObject()
            // A null id leaves "id" out entirely, and the shim then finds no pending call to
            // resolve.
            if (id != null) o.put("id", id)
            o.put("ok", ok)
            // org.json drops a key that is put with null, so a null value is mapped to
            // JSONObject.NULL to keep "value" present in every success envelope.
            if (ok) o.put("value", value ?: JSONObject.NULL) else {
                o.put("code", code)
                o.put("message", message)
            }
            return o.toString()
        }
        companion object {
            fun ok(value: Any?) = Envelope(true, value, null, null)
            fun err(code: String, message: String) = Envelope(false, null, code, message)
        }
    }

    /**
     * Entry point: one request from [origin] in, one envelope out. Failures are
     * logged with the op, the app and the time taken.
     */
    fun handle(origin: String, op: String, args: JSONObject): Envelope {
        val started = System.currentTimeMillis()
        val record = store.appForOrigin(origin)   // the app is recognized by origin only
        val app = record?.id ?: origin
        // InterruptedException from a blocked picker also comes back as Unavailable rather than
        // escaping to the bridge, and the thread keeps its interrupt.
        val out = try {
            if (record == null) Envelope.err("NotGranted", "this origin is not an installed app")
            else dispatch(record, origin, op, args)
        } catch (e: Exception) {
            if (e is InterruptedException) Thread.currentThread().interrupt()
            // The thrown message goes to the page verbatim inside the error message.
            Envelope.err("Unavailable", "threw: ${e.message ?: e}")
        }
        // Only failures are logged here; successful picks and mints log their own lines.
        if (!out.ok) {
            log("[handshake-apps] op=$op app=$app code=${out.code} ms=${System.currentTimeMillis() - started} — ${out.message}")
        }
        return out
    }

    // Error codes this host enforces itself.
    private object Code {
        const val NOT_GRANTED = "NotGranted"
        const val RATE_LIMITED = "RateLimited"
        const val UNAVAILABLE = "Unavailable"
    }

    private val METHODS = setOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD")

    /**
     * The error named by the most recent [readNames] failure, so an unreadable
     * name set surfaces differently from an empty one.
     */
    private var lastReadError: String? = null

    /** The user's claimed names, or `null` when the identity set could not be read. */
    private fun readNames(): List<IdentityStore.Identity>? = try {
        // Unclaimed identities are dropped here, so they are never offered, reported or used to
        // sign.
        identities.identities().filter { it.claimed }
    } catch (e: Exception) {
        lastReadError = e.message ?: e.toString()
        null
    }

    /** The envelope for when the names could not be read at all. */
    private fun unreadable(): Envelope =
        Envelope.err(Code.UNAVAILABLE, "your names could not be read: ${lastReadError ?: "unknown"}")

    /** The user's main name if it is claimed; else the first of [held]. */
    private fun primaryOf(held: List<IdentityStore.Identity>): IdentityStore.Identity? {
        if (held.isEmpty()) return null
        // A failing main() is treated like having no main name, falling back to the first held
        // name.
        val main = try { identities.main() } catch (_: Exception) { null }
        return if (main != null && main.claimed) main else held.first()
    }

    /**
     * The identity capability, shaped from derived facts — the name, its label,
     * the public npub and where it resolves — **never** a private key.
     */
    private fun identityFacts(id: IdentityStore.Identity): JSONObject {
        val name = id.displayName
        // npub prefers the key under "nostr" and falls back to the identity's own public key; any
        // encoding failure yields a JSON null npub instead of failing the call.
        val npub = try {
            val nostr = id.keys["nostr"]
            Nip19.encodeNpub(ClaimFlow.hex(nostr?.publicKey ?: id.publicKey))
        } catch (_: Exception) { null }
        val host = id.addresses?.publicUrl?.let { AppManifest.hostOf(it) } ?: NameRules.publicHost(name)
        return JSONObject()
            .put("name", name)
            .put("native", name)
            .put("label", NameRules.label(name))
            .put("npub", npub ?: JSONObject.NULL)
            .put("nip05", if (id.claimed) "_@$host" else JSONObject.NULL)   // null until the name is claimed
            .put("claimed", id.claimed)
    }

    private fun dispatch(rec: AppStore.Record, origin: String, op: String, args: JSONObject): Envelope {
        val manifest = rec.manifest
        return when (op) {
            // ── Implemented ────────────────────────────────────────────
            "status" -> Envelope.ok(
                JSONObject()
                    .put("installed", true)
                    .put("standard", "0.1")
                    .put("host", host)
                    .put("capabilities", JSONArray(manifest.honoredCapabilities()))
            )

            "version" -> Envelope.ok(
                JSONObject()
                    .put("standard", "0.1")
                    .put("host", host)
                    .put("capabilities", JSONArray(manifest.honoredCapabilities()))
            )

            "names.primary" -> {
                // The primary name and its TLD; null when there is none or it is not granted.
                val held = readNames() ?: return unreadable()
                val mine = primaryOf(held) ?: return Envelope.ok(null)
                if (!rec.grants.contains(mine.name)) return Envelope.ok(null)   // not granted looks the same as none
                Envelope.ok(
                    JSONObject()
                        .put("name", mine.name)
                        .put("tld", NameRules.tld(mine.name))
                )
            }

            // The names granted to this app, each with the capabilities the app is honored for.
            "names.list" -> {
                // This reads only the app's grants, not the identity store, so it still answers
                // when the names are unreadable.
                val honored = rec.manifest.honoredCapabilities()
                val caps = JSONArray(honored)
                val names = rec.grants.map { name ->
                    JSONObject().put("name", name).put("tld", NameRules.tld(name)).put("granted", caps)
                }
                Envelope.ok(JSONArray(names))
            }

            "names.request" -> namesRequest(rec, args)   // the only grant path

            "identity" -> {
                // Gated by its own manifest flag: derived facts and the public npub, never a private key.
                if (!manifest.identityRead) {
                    Envelope.err(Code.NOT_GRANTED, "this app did not request identity access")
                } else {
                    val held = readNames() ?: return unreadable()
                    val mine = primaryOf(held) ?: return Envelope.ok(null)
                    Envelope.ok(identityFacts(mine))
                }
            }

            "auth.token" -> authToken(rec, args)

            // ── Recognized, not implemented ────────────────────────────
            "names.claim",
            "records.get", "records.propose",
            "content.publish", "content.publishPaste", "content.pasteStatus" ->
                Envelope.err("OutOfScope", "$op is not implemented by this host")

            else -> Envelope.err("OutOfScope", "unknown op $op")
        }
    }

    /**
     * Offers the user's claimed names (optionally filtered by `tld`, primary first)
     * to the [picker] and grants the chosen one to the app.
     */
    private fun namesRequest(rec: AppStore.Record, args: JSONObject): Envelope {
        // With no picker the request declines before the rate limit, so no budget is spent.
        val picker = this.picker ?: return Envelope.err("UserDeclined", "no picker available")
        // Its own budget, separate from the token budget.
        if (!bucket.take("pick:${rec.id}")) return Envelope.err(Code.RATE_LIMITED, "too many name requests")
        val held = readNames() ?: return unreadable()
        // The filter is lowercased and an empty value means no filter, so "HNS" and "hns" select
        // the same names.
        val tld = args.optString("tld", "").lowercase().ifEmpty { null }
        val primary = primaryOf(held)?.name
        val names = held.map { it.name }.filter { tld == null || NameRules.tld(it) == tld }
        // The primary is moved to the front only if it passed the filter. With held names A, B and
        // C, where B and C match and C is primary, the order is C then B.
        val ordered = listOfNotNull(if (primary != null && names.contains(primary)) primary else null) +
            names.filter { it != primary }
        val items = ordered.map { PickerItem(it, rec.grants.contains(it), it == primary) }
        // The name budget has already been spent when nothing matches, and the picker is not
        // shown.
        if (items.isEmpty()) {
            return Envelope.err(
                "UserDeclined",
                if (tld != null) "you hold no .$tld name on this phone to grant"
                else "you hold no Handshake names on this phone to grant"
            )
        }
        val chosen = picker.pick(PickerModel(rec.id, rec.manifest.appName, tld, items))
        log("[handshake-apps] picker app=${rec.id} offered=${items.size} chosen=${chosen ?: "(cancelled)"}")
        // Only a name that was actually offered is granted; any other picker answer counts as a
        // decline.
        if (chosen != null && items.any { it.name == chosen }) {
            store.grant(rec.id, chosen)
            return Envelope.ok(JSONObject().put("name", chosen))
        }
        return Envelope.err("UserDeclined", "no name chosen")
    }

    // ── auth.token ─────────────────────────────────────────────────────────

    /**
     * Rate limit, the declared-capability and own-origin gates, then resolution of
     * the signing name, then a NIP-98 mint with that name's key.
     */
    private fun authToken(rec: AppStore.Record, args: JSONObject): Envelope {
        val manifest = rec.manifest

        // Keyed per app; names.request uses a separate key and does not burn this budget.
        if (!bucket.take(rec.id)) return Envelope.err(Code.RATE_LIMITED, "too many token requests")

        // Only an app that declared `identity.authenticate` may mint.
        if (!manifest.grantsAuth) return Envelope.err(Code.NOT_GRANTED, "this app did not request identity.authenticate")

        // Only the app's own declared origins.
        val url = args.optString("url", "")
        if (!manifest.originAllowedForAuth(url)) return Envelope.err("OutOfScope", "url is not the app’s own origin")
        // A missing or empty method becomes POST, and case is folded, so "get" is accepted as GET.
        val method = args.optString("method", "POST").uppercase().ifEmpty { "POST" }
        if (method !in METHODS) return Envelope.err("OutOfScope", "unsupported method $method")

        // An explicit name= must be valid and granted to this app.
        val explicit = args.optString("name", "").ifEmpty { null }
        // The return inside let leaves authToken itself, so a name that fails normalization ends
        // the request.
        val normalized = explicit?.let {
            try { NameRules.normalize(it) } catch (e: Exception) {
                return Envelope.err(Code.NOT_GRANTED, "invalid name")
            }
        }
        // Grants are compared in normalized form, not as the page spelled the name.
        if (normalized != null && normalized !in rec.grants) {
            return Envelope.err(Code.NOT_GRANTED, "$normalized is not granted to this app")
        }
        // With no name=: the only granted name; else the primary if it is granted;
        // else the most recently granted name.
        val held = readNames() ?: return unreadable()
        val resolved = normalized
            ?: when {
                // A single grant is used directly, without consulting the primary name.
                rec.grants.size == 1 -> rec.grants[0]
                else -> primaryOf(held)?.name?.takeIf { it in rec.grants }
                    ?: rec.lastGranted()
            }
            ?: return Envelope.err(Code.NOT_GRANTED, "no name is granted to this app yet; ask for one with names.request()")

        // A grant alone is not enough: the name must also be a claimed identity held on this
        // phone, because that is where the key comes from.
        val identity = held.firstOrNull { it.name == resolved } ?: return Envelope.err(Code.NOT_GRANTED, "no key for $resolved on this phone")

        // A body that is absent or JSON null signs without a payload; otherwise the string's UTF-8
        // bytes are what the header covers.
        val body = if (!args.has("body") || args.isNull("body")) null
                   else args.getString("body").toByteArray(Charsets.UTF_8)
        // The secret key is used only inside this call; the page receives just the header string.
        // Like the npub in the identity facts, the key under "nostr" signs when there is one.
        val token = Nip98.authorizationHeader(ClaimFlow.hex(identity.keys["nostr"]?.secretKey ?: identity.secretKey), url, method, body, clock)
        // logUrl strips the query and fragment before the URL reaches the log.
        log("[handshake-apps] op=auth.token app=${rec.id} name=$resolved method=$method url=${logUrl(url)} minted")
        return Envelope.ok(token)
    }

    companion object {

        /** The JS-side name of the injected provider port (the shim reads `window.__wildrootHandshake`). */
        const val JS_OBJECT = "__wildrootHandshake"

        /**
         * A log-safe form of [url]: host plus path, without query or fragment. A URL
         * with no host logs its path; one that does not parse logs `<unparseable>`.
         */
        fun logUrl(url: String): String {
            try {
                val uri = URI(url)
                val host = uri.host ?: uri.path ?: ""
                val path = if (uri.host != null) uri.path ?: "" else ""
                return host + path
            } catch (_: Exception) {
                // A string URI rejects, such as one containing a space, logs this marker rather
                // than the raw text.
                return "<unparseable>"
            }
        }

        /**
         * The in-page shim this host injects. It installs a frozen, non-writable
         * `window.handshake` provider (`version()`, `names.*`, `identity()`,
         * `auth.token(...)`, `records.*`, `content.publish(...)`) whose calls are
         * posted as JSON over the `window.__wildrootHandshake` port and resolved by
         * the matching response `id`; an error envelope rejects with an `Error`
         * carrying its `code`. It fires `handshake#initialized` once installed.
         */
        val SHIM_JS: String = """
        (function () {
          if (window.handshake) return;
          var port = window.__wildrootHandshake;
          if (!port) return;
          var seq = 0, pending = {};
          port.addEventListener('message', function (e) {
            var res; try { res = JSON.parse(e.data); } catch (_) { return; }
            var p = pending[res.id]; if (!p) return; delete pending[res.id];
            if (res.ok) p.resolve(res.value);
            else { var err = new Error((res.code || 'NotGranted') + ': ' + (res.message || 'handshake error')); err.code = res.code || 'NotGranted'; p.reject(err); }
          });
          function call(op, args) {
            return new Promise(function (resolve, reject) {
              var id = ++seq; pending[id] = { resolve: resolve, reject: reject };
              try { port.postMessage(JSON.stringify({ id: id, op: op, args: args || {} })); }
              catch (e) { delete pending[id]; var err = new Error('Unavailable: ' + e); err.code = 'Unavailable'; reject(err); }
            });
          }
          var provider = Object.freeze({
            version: function () { return call('version'); },
            names: Object.freeze({
              primary: function () { return call('names.primary'); },
              list: function () { return call('names.list'); },
              request: function (o) { return call('names.request', o || {}); },
              claim: function (o) { return call('names.claim', o || {}); }
            }),
            identity: function () { return call('identity'); },
            auth: Object.freeze({ token: function (o) { return call('auth.token', o || {}); } }),
            records: Object.freeze({
              get: function (o) { return call('records.get', o || {}); },
              propose: function (o) { return call('records.propose', o || {}); }
            }),
            content: Object.freeze({ publish: function (o) { return call('content.publish', o || {}); } })
          });
          Object.defineProperty(window, 'handshake', { value: provider, writable: false, configurable: false, enumerable: true });
          var fire = function () { try { window.dispatchEvent(new Event('handshake#initialized')); } catch (_) {} };
          if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', fire); else fire();
        })();
        """.trimIndent()
    }
}
