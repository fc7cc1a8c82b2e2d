package one.hns.browser.social

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.net.URI
import java.util.Locale
import java.util.concurrent.Executors
import one.hns.browser.core.social.Sessions
import org.json.JSONArray
import org.json.JSONObject

/**
 * The bundled social web apps as tabs: Bluesky, Mastodon and Nostr are served from assets under
 * internal hostnames. The Bluesky and Mastodon tabs are seeded with the native [Sessions], and
 * the Nostr tab gets a NIP-07 `window.nostr` backed by [NostrProvider].
 */
class AppTabs(
    private val context: Context,
    private val nostr: NostrProvider,
) {
    /**
     * Every member is called on the background thread. Any exception a member throws becomes a
     * rejection of the page's promise.
     */
    interface NostrProvider {
        val publicKey: String?
        val relays: JSONObject
        fun signEvent(event: JSONObject): JSONObject
        fun nip04Encrypt(pubkey: String, plaintext: String): String
        fun nip04Decrypt(pubkey: String, ciphertext: String): String
        fun nip44Encrypt(pubkey: String, plaintext: String): String
        fun nip44Decrypt(pubkey: String, ciphertext: String): String
    }

    /**
     * Only the NIP-07 calls run here.
     */
    private val bg = Executors.newSingleThreadExecutor()
    /**
     * These entries hold each WebView until detach.
     */
    private val scripts = HashMap<WebView, MutableList<ScriptHandler>>()
    private val attached = HashSet<WebView>()

    /** Every live tab WebView, supplied by the host. Read on the UI thread when sessions change. */
    var liveWebViews: () -> List<WebView> = { emptyList() }

    /** Runs work on the UI thread; supplied by the host. */
    var runOnUi: (Runnable) -> Unit = { it.run() }

    init {
        // A sign-in or sign-out re-arms every live app tab with a fresh seed script.
        Sessions.addListener { _, _ -> onSessionsChanged() }
    }

    // ---- Internal-origin serving ----

    /** Serve a load for one of the app hostnames from the bundled assets, or null to pass through. */
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        // Host matching is case-insensitive. A null host or a host that is not an app host returns
        // null, so the load proceeds normally.
        val dir = HOSTS[request.url.host?.lowercase() ?: return null] ?: return null
        // An app host over anything but https is answered here with a 403 and never reaches the
        // network.
        if (request.url.scheme != "https") return blocked()
        val rawPath = request.url.path ?: "/"
        // A trailing slash maps to that folder's index.html, and the leading slash is dropped so
        // the path is relative to the asset folder. For example, "/" becomes "index.html" and
        // "/a/" becomes "a/index.html".
        val path = (if (rawPath.endsWith("/")) rawPath + "index.html" else rawPath).removePrefix("/")
        var servedPath = path
        // SPA fallback: an unknown deep link serves the app shell; a missing SUB-resource 404s.
        val bytes = readAsset("$dir/$path")
            ?: if (!request.isForMainFrame && path.substringAfterLast('/').contains('.')) {
                return WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(),
                    ByteArrayInputStream(ByteArray(0)))
            } else {
                // The served path is switched to index.html so the MIME type below is computed
                // from it and comes out as text/html.
                servedPath = "index.html"
                readAsset("$dir/index.html") ?: return WebResourceResponse(
                    "text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            }
        // A name with no dot gives an empty extension, which falls through to
        // application/octet-stream.
        val ext = servedPath.substringAfterLast('.', "").lowercase()
        val mime = when (ext) {
            "html" -> "text/html"; "js", "mjs" -> "text/javascript"
            "css" -> "text/css"; "json", "webmanifest" -> "application/json"
            "svg" -> "image/svg+xml"; "wasm" -> "application/wasm"
            "woff" -> "font/woff"; "woff2" -> "font/woff2"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
        }
        // A charset is given only for text and JSON. It is null for binary types.
        val charset = if (mime.startsWith("text/") || mime == "application/json") "utf-8" else null
        return WebResourceResponse(mime, charset, 200, "OK", mapOf(
            "Referrer-Policy" to "no-referrer",
            "Cache-Control" to "no-store",
            "X-Content-Type-Options" to "nosniff",
        ), ByteArrayInputStream(bytes))
    }

    /**
     * Any failure to open or read the asset, including a missing file, yields null.
     */
    private fun readAsset(path: String): ByteArray? = try {
        context.assets.open(path).use { it.readBytes() }
    } catch (e: Exception) { null }

    /** An empty 403 for a non-https load of an app host. */
    private fun blocked(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    // ---- Per-webview arming (seed script + NIP-07 port) ----

    fun attach(wv: WebView) {
        if (!supported) return
        // Previous scripts and the listener are removed first so a repeated attach does not stack
        // duplicate seed scripts.
        detach(wv)
        val handles = ArrayList<ScriptHandler>()
        try {
            // Seed scripts run at document start, before the apps' own scripts read their sessions.
            handles.add(WebViewCompat.addDocumentStartJavaScript(wv, blueskySeedScript(), setOf(BLUESKY_ORIGIN)))
            handles.add(WebViewCompat.addDocumentStartJavaScript(wv, mastodonSeedScript(), setOf(MASTODON_ORIGIN)))
            // The NIP-07 port, only for the nostr app's origin.
            WebViewCompat.addWebMessageListener(wv, NOSTR_JS_OBJECT, setOf(NOSTR_ORIGIN)) { view, message, sourceOrigin, isMainFrame, reply ->
                onNostrMessage(view, message, sourceOrigin, isMainFrame, reply)
            }
            // The shim is added after the listener and returns early when the port object is
            // absent.
            handles.add(WebViewCompat.addDocumentStartJavaScript(wv, NIP07_SHIM, setOf(NOSTR_ORIGIN)))
            attached.add(wv)
        } catch (e: Exception) {
            Log.w(TAG, "app-tab arming failed: $e")
        }
        // Handles are stored even when arming fails partway, so the next detach removes whatever
        // was added.
        scripts[wv] = handles
    }

    fun detach(wv: WebView) {
        // Removal failures are ignored so detach always finishes.
        scripts.remove(wv)?.forEach { try { it.remove() } catch (_: Exception) {} }
        if (attached.remove(wv)) try { WebViewCompat.removeWebMessageListener(wv, NOSTR_JS_OBJECT) } catch (_: Exception) {}
    }

    /** Re-arm every live tab for the now-current sessions. The Bluesky and Mastodon tabs are
     * reloaded so their seed scripts run again; the seed scripts leave a page that already holds
     * the same session unchanged. */
    private fun onSessionsChanged() {
        // The session listener may fire off the UI thread, and WebView calls must run on it.
        runOnUi {
            for (wv in liveWebViews()) {
                // The seed scripts embed the session at build time, so they must be rebuilt after
                // every change.
                attach(wv)   // re-render the seed script for the changed account (it reads live state)
                // A WebView with no URL yields a null host and is not reloaded.
                val host = runCatching { android.net.Uri.parse(wv.url ?: "").host }.getOrNull()
                if (host == BLUESKY_HOST || host == MASTODON_HOST) wv.reload()
            }
        }
    }

    // ---- Live session seeding (Bluesky) ----
    //
    // Both the seed and the sign-out are audience-checked: a page session whose JWT `aud` is not
    // this build's pds is never replaced or cleared. With no native account, the page session is
    // cleared only when that pds issued it.

    private fun jsonOrNull(o: JSONObject?) = o?.toString() ?: "null"

    private fun blueskySeedScript(): String {
        // With no Bluesky session the payload is a sign-out. With a session whose seed() is null
        // the payload is the literal null, and the script changes nothing.
        val payload = Sessions.bsky?.let { jsonOrNull(it.seed()) } ?: JSONObject()
            .put("signedOut", true)
            .put("pds", URI(Sessions.BSKY_ORIGIN).host)   // the atproto audience (JWT `aud`)
            .toString()
        // The page session is replaced only when it was issued by the offered pds and names a
        // different account (`sub`). An empty page is always seeded.
        return """
(function () {
  var store; try { store = window.localStorage; } catch (_) { return; }
  var claims = function (jwt) { try { var p = String(jwt || '').split('.')[1]; return JSON.parse(atob(p.replace(/-/g, '+').replace(/_/g, '/'))); } catch (_) { return null; } };
  var stored = function () { return claims(store.getItem('accessJwt')) || claims(store.getItem('refreshJwt')); };
  var issuedBy = function (c, pds) { return Boolean(c && pds && c.aud === 'did:web:' + pds); };
  var seed = function (s) { store.setItem('accessJwt', s.accessJwt); store.setItem('refreshJwt', s.refreshJwt); if (s.handle) store.setItem('handle', s.handle); };
  var clear = function () { ['accessJwt', 'refreshJwt', 'handle'].forEach(function (k) { store.removeItem(k); }); };
  var shouldSeed = function (offer) { var now = stored(); if (!now) return true; if (!issuedBy(now, offer.pds)) return false; var o = claims(offer.accessJwt); return Boolean(o && o.sub && now.sub && o.sub !== now.sub); };
  var pushed = $payload;
  try {
    if (pushed && pushed.signedOut) { if (issuedBy(stored(), pushed.pds)) clear(); return; }
    if (pushed && pushed.accessJwt && pushed.refreshJwt && shouldSeed(pushed)) seed(pushed);
  } catch (_) {}
})();
""".trimIndent()
    }

    // ---- Live session seeding (Mastodon) ----
    //
    // The app keeps its signed-in accounts in localStorage.accounts. Accounts on retired
    // instances are dropped first. The seed makes the native account the active one, replacing
    // accounts on the provisioned instances and keeping any account on another instance; it does
    // nothing when the page holds only accounts on other instances. Sign-out removes only the
    // provisioned-instance accounts.

    private fun mastodonSeedScript(): String {
        // With no Mastodon session the payload is a sign-out that lists the provisioned instances.
        // A null seed() yields the literal null, which the script ignores.
        val payload = Sessions.fedi?.let { jsonOrNull(it.seed()) } ?: JSONObject()
            .put("signedOut", true).put("provisioned", JSONArray(Sessions.PROVISIONED_FEDI_INSTANCES)).toString()
        return """
(function () {
  var ls; try { ls = window.localStorage; } catch (_) { return; }
  var read = function () { try { var l = JSON.parse(ls.getItem('accounts') || '[]'); return Array.isArray(l) ? l : []; } catch (_) { return []; } };
  var write = function (l) { ls.setItem('accounts', JSON.stringify(l)); };
  var host = function (v) { return String(v || '').replace(/^https?:\/\//, '').replace(/\/+$/, '').toLowerCase(); };
  var RETIRED = ['ext2.provider.example'];
  var existing = read();
  if (existing.length) { var kept = existing.filter(function (a) { return RETIRED.indexOf(String(a && a.instanceURL)) === -1; }); if (kept.length !== existing.length) { write(kept); try { sessionStorage.removeItem('currentAccount'); } catch (_) {} if (RETIRED.indexOf(ls.getItem('instanceURL')) !== -1) ls.removeItem('instanceURL'); } }
  var isOurs = function (prov) { return function (a) { return Array.isArray(prov) && prov.indexOf(host(a && a.instanceURL)) !== -1; }; };
  var valid = function (s) { return Boolean(s && s.accessToken && s.instanceURL && s.info); };
  var apply = function (s) {
    var list = read(), ours = isOurs(s.provisioned), current = list.filter(ours), personal = list.filter(function (a) { return !ours(a); });
    if (list.length && !current.length) return false;
    var same = current.length === 1 && host(current[0].instanceURL) === host(s.instanceURL) && String(current[0].info && current[0].info.id) === String(s.info.id) && current[0].accessToken === s.accessToken;
    if (same) return false;
    write([{ info: s.info, instanceURL: s.instanceURL, accessToken: s.accessToken, clientId: s.clientId || '', clientSecret: s.clientSecret || '', vapidKey: null }].concat(personal));
    ls.setItem('instanceURL', s.instanceURL);
    try { sessionStorage.setItem('currentAccount', String(s.info.id)); } catch (_) {}
    return true;
  };
  var signOut = function (prov) { var list = read(), kept = list.filter(function (a) { return !isOurs(prov)(a); }); if (kept.length === list.length) return false; write(kept); if (kept[0] && kept[0].instanceURL) ls.setItem('instanceURL', kept[0].instanceURL); else ls.removeItem('instanceURL'); try { sessionStorage.removeItem('currentAccount'); } catch (_) {} return true; };
  var pushed = $payload;
  try { if (pushed && pushed.signedOut) signOut(pushed.provisioned); else if (valid(pushed)) apply(pushed); } catch (_) {}
})();
""".trimIndent()
    }

    // ---- NIP-07 signer ----

    private fun onNostrMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        reply: JavaScriptReplyProxy,
    ) {
        // Messages from a subframe or another host get no reply.
        if (!isMainFrame || sourceOrigin.host != NOSTR_HOST) return
        val data = message.data ?: return
        // Unparseable data is dropped without a reply, so that page promise stays pending.
        val req = try { JSONObject(data) } catch (_: Exception) { return }
        // The id is echoed back so the shim can match the reply to its pending promise.
        val id = req.opt("id")
        val op = req.optString("op", "")
        // Missing args become an empty object. Ops that need a field then throw, and the call is
        // rejected.
        val args = req.optJSONObject("args") ?: JSONObject()
        // Signing and encryption run off the UI thread; the reply is posted back on the view.
        bg.execute {
            val out = JSONObject()
            if (id != null) out.put("id", id)
            try {
                val value: Any? = when (op) {
                    "getPublicKey" -> nostr.publicKey
                        ?: throw IllegalStateException("no name with a social key on this phone")
                    "getRelays" -> nostr.relays
                    "signEvent" -> nostr.signEvent(args.getJSONObject("event"))
                    "nip04.encrypt" -> nostr.nip04Encrypt(args.getString("pubkey"), args.getString("plaintext"))
                    "nip04.decrypt" -> nostr.nip04Decrypt(args.getString("pubkey"), args.getString("ciphertext"))
                    "nip44.encrypt" -> nostr.nip44Encrypt(args.getString("pubkey"), args.getString("plaintext"))
                    "nip44.decrypt" -> nostr.nip44Decrypt(args.getString("pubkey"), args.getString("ciphertext"))
                    else -> throw IllegalArgumentException("unknown nostr op $op")
                }
                // A null result is sent as JSON null so "value" is always present on success.
                out.put("ok", true).put("value", value ?: JSONObject.NULL)
            } catch (e: Exception) {
                // Any failure becomes a rejection of the page's promise.
                Log.i(TAG, "nip07 op=$op refused: ${e.message}")
                out.put("ok", false).put("message", e.message ?: e.toString())
            }
            val replyJson = out.toString()
            // The reply is posted through the view so it is sent on the UI thread.
            view.post {
                try { reply.postMessage(replyJson) } catch (e: Exception) { Log.w(TAG, "nip07 reply failed: $e") }
            }
        }
    }

    companion object {
        private const val TAG = "HnsSocial"
        /**
         * The shim reads window under this same name.
         */
        const val NOSTR_JS_OBJECT = "__wildrootNostr"

        const val BLUESKY_HOST = "bluesky.wildroot.internal"
        const val MASTODON_HOST = "mastodon.wildroot.internal"
        const val NOSTR_HOST = "nostr.wildroot.internal"
        private const val BLUESKY_ORIGIN = "https://$BLUESKY_HOST"
        private const val MASTODON_ORIGIN = "https://$MASTODON_HOST"
        private const val NOSTR_ORIGIN = "https://$NOSTR_HOST"

        /** Internal hostname → asset directory. */
        val HOSTS = mapOf(
            BLUESKY_HOST to "bluesky-app",
            MASTODON_HOST to "mastodon-app",
            NOSTR_HOST to "nostr-app",
        )

        /**
         * A null host returns false.
         */
        fun isAppHost(host: String?) = HOSTS.containsKey(host?.lowercase())
        fun isAppUrl(url: String?) = isAppHost(runCatching { Uri.parse(url).host }.getOrNull())

        /**
         * With no Mastodon account, the first provisioned instance is used, so that list must not
         * be empty.
         */
        fun entryUrl(kind: String): String = when (kind) {
            "bluesky" -> "https://$BLUESKY_HOST/"
            "mastodon" -> "https://$MASTODON_HOST/#/${Sessions.fedi?.instanceURL ?: Sessions.PROVISIONED_FEDI_INSTANCES.first()}/p"
            else -> "https://$NOSTR_HOST/"
        }

        /** The short `wildroot://` form of an app tab's internal URL, for display. */
        fun displayUrl(url: String): String {
            val sub = Uri.parse(url).host?.substringBefore('.') ?: return url
            return "wildroot://$sub"
        }

        /**
         * Both features are required. Without either one, attach does nothing.
         */
        val supported: Boolean
            get() = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
                WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)

        /**
         * window.nostr (NIP-07) for the nostr app: every call is a postMessage answered by
         * onNostrMessage. Promise plumbing only.
         */
        private val NIP07_SHIM = """
            (function () {
              if (window.nostr) return;
              var port = window.${NOSTR_JS_OBJECT}; if (!port) return;
              var seq = 0, pending = {};
              port.addEventListener('message', function (e) {
                var res; try { res = JSON.parse(e.data); } catch (_) { return; }
                var p = pending[res.id]; if (!p) return; delete pending[res.id];
                if (res.ok) p.resolve(res.value); else p.reject(new Error(res.message || 'nostr error'));
              });
              function call(op, args) {
                return new Promise(function (resolve, reject) {
                  var id = ++seq; pending[id] = { resolve: resolve, reject: reject };
                  try { port.postMessage(JSON.stringify({ id: id, op: op, args: args || {} })); } catch (e) { delete pending[id]; reject(e); }
                });
              }
              var provider = {
                getPublicKey: function () { return call('getPublicKey'); },
                signEvent: function (event) { return call('signEvent', { event: event }); },
                getRelays: function () { return call('getRelays'); },
                nip04: { encrypt: function (pk, pt) { return call('nip04.encrypt', { pubkey: pk, plaintext: pt }); }, decrypt: function (pk, ct) { return call('nip04.decrypt', { pubkey: pk, ciphertext: ct }); } },
                nip44: { encrypt: function (pk, pt) { return call('nip44.encrypt', { pubkey: pk, plaintext: pt }); }, decrypt: function (pk, ct) { return call('nip44.decrypt', { pubkey: pk, ciphertext: ct }); } }
              };
              Object.defineProperty(window, 'nostr', { value: Object.freeze(provider), writable: false, configurable: false, enumerable: true });
            })();
        """.trimIndent()
    }
}
