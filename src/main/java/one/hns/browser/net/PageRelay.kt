package one.hns.browser.net

import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * Redirects the connections a page makes **to its own host** onto that host's relays:
 *
 *  - `new WebSocket("ws://x/p")` / `wss://x/p` → the [WsRelay] base for the real host, plus `/p`
 *  - `fetch("https://x/p", {method: write})` / `XMLHttpRequest.open` → the [HttpRelay] base for the
 *    real host, plus `/p`
 *
 * Writes only (any method but GET/HEAD); reads are left alone.
 *
 * Scope is decided by the host the call names, and by nothing else: connections to other origins are
 * not touched.
 *
 * Requires the `WebViewFeature.DOCUMENT_START_SCRIPT` capability. Without it this installs nothing.
 */
object PageRelay {

    /**
     * One script handle per WebView, held here until disarm removes it.
     */
    private val handlers = HashMap<WebView, ScriptHandler>()

    /**
     * Read on every call, so arm quietly does nothing on a WebView that lacks document-start
     * scripts.
     */
    val supported: Boolean
        get() = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)

    /**
     * Set or replace this WebView's relay so it points at [realHost] under [webViewHost].
     */
    fun arm(wv: WebView, webViewHost: String, realHost: String, ws: WsRelay, http: HttpRelay) {
        if (!supported) return
        // Each addDocumentStartJavaScript call adds another script, so the old one is removed
        // first to replace it instead of stacking two patches.
        disarm(wv)

        // The injected script compares this name with `===` against a lowercased hostname, so a
        // mixed-case name here would never match.
        val webViewHost = webViewHost.lowercase()
        // The trailing slash is dropped because the script appends the page path, which always
        // starts with "/": a base B plus "/p" gives B/p, not B//p.
        val wsBase = ws.rewrite(realHost, "/").removeSuffix("/")
        val httpBase = http.rewrite(realHost, "/").removeSuffix("/")

        handlers[wv] =
            try {
                // The script is injected only into https pages of this host, so http pages of the
                // same host are never patched.
                WebViewCompat.addDocumentStartJavaScript(
                    wv, script(webViewHost, wsBase, httpBase), setOf("https://$webViewHost")
                )
            } catch (_: Exception) {
                // Nothing is stored on failure, and disarm has already run, so this WebView ends
                // up with no patch at all.
                return   // a page we cannot patch is simply left unpatched
            }
    }

    fun disarm(wv: WebView) {
        // The entry leaves the map before remove() runs, so a throwing remove() cannot leave a
        // stale handle behind.
        handlers.remove(wv)?.let { try { it.remove() } catch (_: Exception) {} }
    }

    /**
     * The document-start patch that wraps `WebSocket`, `fetch` and `XMLHttpRequest.open` for [own].
     */
    fun script(own: String, wsBase: String, httpBase: String): String = """
        (function () {
          var own = ${jsString(own)}, wsBase = ${jsString(wsBase)}, httpBase = ${jsString(httpBase)};
          function ownUrl(url, wantProtocol) {
            try {
              var p = new URL(String(url), location.href);
              if (p.hostname.toLowerCase() !== own) return null;
              return wantProtocol.indexOf(p.protocol) < 0 ? null : p;
            } catch (_) { return null; }
          }
          // --- WebSockets → WsRelay
          var Native = window.WebSocket;
          if (Native && !Native.__wildrootRelay) {
            function Wrapped(url, protocols) {
              var u = String(url), p = ownUrl(u, ['wss:', 'ws:']);
              if (p) u = wsBase + p.pathname + p.search;
              return protocols === undefined ? new Native(u) : new Native(u, protocols);
            }
            Wrapped.prototype = Native.prototype;
            Wrapped.CONNECTING = 0; Wrapped.OPEN = 1; Wrapped.CLOSING = 2; Wrapped.CLOSED = 3;
            Wrapped.__wildrootRelay = true;
            window.WebSocket = Wrapped;
          }
          // --- writes (any method but GET/HEAD) → HttpRelay; reads stay on the interceptor
          function relayUrl(url, method) {
            var m = String(method || 'GET').toUpperCase();
            if (m === 'GET' || m === 'HEAD') return null;
            var p = ownUrl(url, ['https:']);
            return p ? httpBase + p.pathname + p.search : null;
          }
          var nativeFetch = window.fetch;
          if (nativeFetch && !nativeFetch.__wildrootRelay) {
            var relayed = function (input, init) {
              var isReq = typeof Request !== 'undefined' && input instanceof Request;
              var method = (init && init.method) || (isReq ? input.method : 'GET');
              var target = relayUrl(isReq ? input.url : String(input), method);
              if (!target) return nativeFetch.call(window, input, init);
              var opts = {};
              if (isReq) { opts.method = input.method; opts.headers = input.headers; opts.signal = input.signal; }
              if (init) for (var k in init) opts[k] = init[k];
              opts.credentials = 'include'; opts.mode = 'cors';
              if (isReq && !(init && 'body' in init)) {
                // the body lives in the Request: read it out, then send it as bytes
                return input.clone().arrayBuffer().then(function (buf) {
                  if (buf.byteLength) opts.body = buf;
                  return nativeFetch.call(window, target, opts);
                });
              }
              return nativeFetch.call(window, target, opts);
            };
            relayed.__wildrootRelay = true;
            window.fetch = relayed;
          }
          var XHR = window.XMLHttpRequest;
          if (XHR && XHR.prototype && XHR.prototype.open && !XHR.prototype.open.__wildrootRelay) {
            var nativeOpen = XHR.prototype.open;
            var open = function (method, url) {
              var target = relayUrl(url, method);
              if (!target) return nativeOpen.apply(this, arguments);
              var a = Array.prototype.slice.call(arguments); a[1] = target;
              var r = nativeOpen.apply(this, a);
              this.withCredentials = true;
              return r;
            };
            open.__wildrootRelay = true;
            XHR.prototype.open = open;
          }
        })();
    """.trimIndent()

    /**
     * Wraps the value in double quotes and escapes backslash and quote, so those characters stay
     * inside the JS string literal.
     */
    private fun jsString(s: String): String = buildString {
        append('"')
        s.forEach { c ->
            when (c) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                else -> append(c)
            }
        }
        append('"')
    }
}
