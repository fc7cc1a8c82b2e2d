package one.hns.browser.net

import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.TimeUnit

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import one.hns.browser.core.AddressGuard
import one.hns.browser.core.DnsCodec
import one.hns.browser.core.DohClient
import one.hns.browser.core.HnsResolver
import one.hns.browser.core.Namespaces
import one.hns.browser.core.OdohTransport
import one.hns.browser.core.OpResolver
import one.hns.browser.core.TlsaMatcher
import one.hns.browser.core.UrlClassifier

/**
 * Resolves Handshake names over DoH and serves them to the WebView by
 * intercepting its requests.
 *
 * Resolution & trust:
 *   - Address sites: requests go to the resolved address, and https can be
 *     pinned with TLSA/DANE via [DaneTrustManager].
 *   - Content names (ipfs/ipns/arweave): served through a gateway (see
 *     [gatewayFetch]).
 */
class HnsEngine(
    private val classifier: UrlClassifier,
    private val userAgent: String,
    /** Whether DNS may be sent over Oblivious DNS-over-HTTPS. */
    odohEnabled: Boolean = true,
) {

    /**
     * Six-second connect and read limits apply to DoH, the gateway probes and the oblivious
     * transport.
     */
    private val dohHttp = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        // DoH is https-only: no cleartext connection spec.
        .connectionSpecs(listOf(ConnectionSpec.RESTRICTED_TLS))
        .build()

    /**
     * Oblivious DNS-over-HTTPS transport.
     * Null when [odohEnabled] is false.
     */
    private val odoh = if (odohEnabled) {
        OdohTransport(
            http = { url, method, headers, body ->
                val req = Request.Builder().url(url)
                headers.forEach { (k, v) -> req.header(k, v) }
                if (method == "POST") {
                    // A POST with no body still sends an empty payload of the oblivious message
                    // type.
                    req.post(
                        (body ?: ByteArray(0)).toRequestBody(
                            "application/oblivious-dns-message".toMediaTypeOrNull(),
                        ),
                    )
                }
                dohHttp.newCall(req.build()).execute().use {
                    // A response without a body is passed on as an empty array.
                    OdohTransport.Result(it.code, it.body?.bytes() ?: ByteArray(0))
                }
            },
            log = { Log.i("HnsDoH", it) },
        )
    } else {
        null
    }

    private val doh = DohClient(
        transport = { url ->
            val req = Request.Builder().url(url)
                .header("Accept", "application/dns-message")
                .build()
            dohHttp.newCall(req).execute().use {
                DohClient.Result(it.code, it.body?.bytes() ?: ByteArray(0))
            }
        },
        log = { Log.i("HnsDoH", it) },
        odoh = odoh,
    )

    // Short time budget for the `_op` resolver's calls.
    private val opHttp = dohHttp.newBuilder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()
    private val opResolver = OpResolver(
        rpc = { url, body ->
            val req = Request.Builder().url(url)
                .post(body.toRequestBody("application/json".toMediaTypeOrNull()))
                .build()
            opHttp.newCall(req).execute().use {
                OpResolver.Result(it.code, it.body?.string().orEmpty())
            }
        },
        log = { Log.i("HnsDoH", it) },
    )

    /** The resolver behind this engine (DoH plus the `_op` resolver). */
    val resolver = HnsResolver(doh, opResolver, { Log.i("HnsDoH", it) })

    // LRU-bounded caches so a long-lived profile doesn't slowly leak.
    private val resolutionCache = lruMap<String, CachedResolution>(MAX_CACHE_ENTRIES)
    private val tlsaCache = lruMap<String, CachedTlsa>(MAX_CACHE_ENTRIES)

    /** For showing which lane produced a site's records. */
    val hostSource: MutableMap<String, HnsResolver.Source> = lruMap(MAX_CACHE_ENTRIES)

    /** The platform's default X509 trust manager, handed to each host's [DaneTrustManager]. */
    private val systemTrustManager: X509TrustManager = run {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null keystore makes the factory use the platform's default CA store. first() throws if
        // the factory offers no X509 manager.
        tmf.init(null as KeyStore?)
        tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /** Bridges OkHttp's cookies to the WebView's [CookieManager]. */
    private val webkitCookieJar = object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val manager = CookieManager.getInstance()
            // Each cookie is stored in its Set-Cookie form against the response URL.
            cookies.forEach { manager.setCookie(url.toString(), it.toString()) }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val header = CookieManager.getInstance().getCookie(url.toString()) ?: return emptyList()
            // The Cookie header is split into its name=value pairs, and any pair that does not
            // parse is dropped.
            return header.split(';').mapNotNull { Cookie.parse(url, it.trim()) }
        }
    }

    /**
     * Resolves Handshake hosts through [resolve] and everything else through
     * the system resolver, and refuses hosts that resolve only to private or
     * reserved addresses.
     */
    private val hnsDns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // A Handshake host gets an address only when it resolves to a site. Content pointers
            // and blocked verdicts fail the lookup here.
            val addrs = if (classifier.isHnsHost(hostname)) {
                when (val res = resolve(hostname)) {
                    is HnsResolver.Resolution.Site ->
                        listOf(InetAddress.getByName(res.address))
                    else ->
                        throw UnknownHostException("no address record for $hostname")
                }
            } else {
                Dns.SYSTEM.lookup(hostname)
            }
            // The guard also applies to system-resolved names, so an ICANN hop cannot reach
            // private or reserved addresses either.
            val safe = addrs.filterNot(AddressGuard::isForbiddenAddress)
            if (safe.isEmpty()) {
                throw UnknownHostException(
                    "$hostname resolves only to private/reserved addresses; refusing (SSRF guard)",
                )
            }
            return safe
        }
    }

    private val baseClient = OkHttpClient.Builder()
        .followRedirects(false) // we follow manually to re-classify each hop
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .cookieJar(webkitCookieJar)
        .dns(hnsDns)
        // Cleartext is only used where TLSA permits it (see fetchSite).
        .connectionSpecs(listOf(ConnectionSpec.RESTRICTED_TLS, ConnectionSpec.CLEARTEXT))
        .build()

    // Gateways and ICANN hosts: OkHttp follows their redirects itself.
    private val icannClient = baseClient.newBuilder().followRedirects(true).build()

    private val hostClients = lruMap<String, HostState>(MAX_HOST_CLIENTS)
    private class HostState(val client: OkHttpClient, val trustManager: DaneTrustManager)

    /** How a site's identity was established. */
    enum class Security { CA, TLSA, HTTP }
    val hostSecurity: MutableMap<String, Security> = lruMap<String, Security>(MAX_CACHE_ENTRIES)

    /** First that answers is the gateway. */
    @Volatile
    private var arweaveGatewayHost: String? = null
    fun arweaveGateway(): String {
        // The chosen gateway is reused for the engine's lifetime. The fallback is stored too, so a
        // failed probe round is not repeated.
        arweaveGatewayHost?.let { return it }
        var chosen: String? = null
        for (gw in ARWEAVE_GATEWAYS) {
            val ok = try {
                dohHttp.newCall(Request.Builder().url("https://$gw/").head().build())
                    .execute().use { } // any response proves it's up
                true
            } catch (_: Exception) {
                false
            }
            Log.i(TAG, "arweave gateway probe $gw: ${if (ok) "answered" else "no"}")
            if (ok) { chosen = gw; break }
        }
        // When no gateway answers, the first entry in the list is used.
        if (chosen == null) {
            chosen = ARWEAVE_GATEWAYS.first()
            Log.w(TAG, "no arweave gateway answered; using $chosen")
        }
        arweaveGatewayHost = chosen
        return chosen
    }
    fun arweaveUrl(txid: String, path: String = "/"): String =
        "https://${arweaveGateway()}/$txid$path"

    /** First IPFS gateway that serves content is the gateway. */
    @Volatile
    private var gatewayHost: String? = null
    fun gateway(): String {
        gatewayHost?.let { return it }
        var chosen: String? = null
        for (gw in IPFS_GATEWAYS) {
            val ok = try {
                // For IPFS only a 2xx or 3xx answer counts.
                dohHttp.newCall(Request.Builder().url("https://$gw/ipfs/bafkqaaa").head().build())
                    .execute().use { it.code in 200..399 }
            } catch (_: Exception) {
                false
            }
            Log.i(TAG, "ipfs gateway probe $gw: ${if (ok) "serves content" else "no"}")
            if (ok) {
                chosen = gw
                break
            }
        }
        if (chosen == null) {
            chosen = IPFS_GATEWAYS.first()
            Log.w(TAG, "no ipfs gateway answered the probe; using $chosen")
        }
        gatewayHost = chosen
        return chosen
    }
    fun ipfsUrl(cid: String, path: String = "/"): String =
        "https://${gateway()}/ipfs/$cid$path"
    fun ipnsUrl(key: String, path: String = "/"): String =
        "https://${gateway()}/ipns/$key$path"

    /** The per-host OkHttp client, with DANE-aware trust and hostname verification. */
    fun hostClientFor(host: String): OkHttpClient = hostClient(host).client

    private fun hostClient(host: String): HostState {
        // Clients are cached under the lowercase host. Up to 64 are kept, and the least recently
        // used is evicted.
        val key = host.lowercase()
        hostClients[key]?.let { return it }

        // The trust manager fetches TLSA records on demand through [tlsaFor], which caches them.
        val dane = DaneTrustManager(systemTrustManager) { tlsaFor(host) }

        val plainSsl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(dane), null) }

        // A session bound by a published TLSA record passes; otherwise the
        // certificate's SAN must match the name.
        val hostnameVerifier = HostnameVerifier { name, session ->
            val records = try { tlsaFor(host) } catch (_: Exception) { null } ?: emptyList()
            // On a lookup failure the list is empty, so the certificate must match by SAN.
            if (DaneTrustManager.tlsaBindsSession(records, session)) {
                true
            } else {
                SanVerifier.verify(name, session)
            }
        }

        // A dotless name gets its own socket factory from BareNameTls.
        val sslSocketFactory = if (!host.contains('.')) {
            BareNameTls.socketFactory(dane, host.lowercase()) ?: plainSsl.socketFactory
        } else plainSsl.socketFactory

        // newBuilder shares baseClient's connection pool, DNS, cookie jar and manual redirect
        // policy.
        val client = baseClient.newBuilder()
            .sslSocketFactory(sslSocketFactory, dane)
            .hostnameVerifier(hostnameVerifier)
            .build()
        val s = HostState(client, dane)
        hostClients[key] = s
        return s
    }

    /** A fetched resource plus the identity we established for it (null for
     *  subresources and redirected responses). */
    data class Fetched(val response: WebResourceResponse, val security: Security?)

    /**
     * Serves an intercepted request for a Handshake host. Returns null for
     * requests the WebView should load itself (non-http(s) schemes and
     * non-Handshake hosts).
     */
    fun fetch(request: WebResourceRequest): Fetched? {
        val u = request.url
        val host = u.host ?: return null
        if (u.scheme != "http" && u.scheme != "https") return null

        // Blocked namespaces get a friendly page instead of a raw DNS failure.
        Namespaces.forHost(host)?.let { ns ->
            return Fetched(blockedResponse(ns), null)
        }
        /**
         * A non-Handshake host returns null and the WebView loads it itself.
         */
        if (!classifier.isHnsHost(host)) return null

        val effectiveHost = classifier.fromWebViewHost(host)

        // Interception does not expose request bodies, so only GET and HEAD can be relayed.
        val method = request.method?.uppercase() ?: "GET"
        if (method != "GET" && method != "HEAD") {
            return Fetched(
                htmlResponse(501, "Not implemented",
                    "A $method with a body could not be sent to $effectiveHost: Android's request " +
                        "interception does not expose the request body. A page's requests to its own " +
                        "host are relayed inside the app; a form submission or a request to a different " +
                        "Handshake host is not."),
                null,
            )
        }

        val resolution = try {
            resolve(effectiveHost)
        } catch (e: Exception) {
            Log.w(TAG, "resolve failed for $effectiveHost: $e")
            return Fetched(
                htmlResponse(502, "Resolution failed",
                    "No DoH endpoint could resolve $effectiveHost. ${e.message ?: ""}"),
                null,
            )
        }

        /**
         * Encoded path plus query. For example, "/a/b" and "q=1" give "/a/b?q=1".
         */
        val path = (u.encodedPath ?: "/") + (u.encodedQuery?.let { "?$it" } ?: "")

        return when (resolution) {
            is HnsResolver.Resolution.Ipfs ->
                gatewayFetch(request, ipfsUrl(resolution.cid, resolution.path + path), request.isForMainFrame)
            is HnsResolver.Resolution.Ipns ->
                gatewayFetch(request, ipnsUrl(resolution.key, resolution.path + path), request.isForMainFrame)
            is HnsResolver.Resolution.Arweave ->
                gatewayFetch(request, arweaveUrl(resolution.txid, path), request.isForMainFrame)
            HnsResolver.Resolution.Unregistered ->
                Fetched(htmlResponse(404, "Unregistered name",
                    "$effectiveHost has no address record and no content pointer on Handshake (via DoH)."), null)
            is HnsResolver.Resolution.PointerConflict ->
                // Two content pointers disagree: nothing is fetched.
                Fetched(htmlResponse(502, "Two content pointers disagree",
                    "${resolution.reason} Nothing was fetched: the two records must agree."), null)
            is HnsResolver.Resolution.UnsupportedPointer ->
                // A pointer this browser cannot serve yet gets a named page.
                Fetched(blockedResponse(Namespaces.forPointer(resolution.protocol)), null)
            is HnsResolver.Resolution.Blocked ->
                Fetched(htmlResponse(502, "Blocked address",
                    "$effectiveHost resolves to ${resolution.address}, which is not a public " +
                    "internet address. Refusing to connect (SSRF guard) — the record was found " +
                    "and says something this browser will not fetch."), null)
            is HnsResolver.Resolution.Site -> {
                val webViewUrl = request.url.toString()
                // The fetch uses the real host, while the WebView's form is kept for building
                // redirects.
                val siteUrl = if (host == effectiveHost) webViewUrl
                    else webViewUrl.replaceFirst("://$host", "://$effectiveHost")
                fetchSite(request, effectiveHost, siteUrl, webViewUrl, request.isForMainFrame)
            }
        }
    }

    private fun gatewayFetch(request: WebResourceRequest, target: String, isMain: Boolean): Fetched {
        // A main-frame load is sent to the gateway, so the page runs under the gateway's origin
        // rather than under the Handshake host.
        if (isMain) {
            // Top-level: navigate the main frame to the gateway itself.
            return Fetched(metaRefreshResponse(target), null)
        }
        // Subresources are fetched from the gateway directly.
        return try {
            // [icannClient] follows the gateway's own redirects.
            Fetched(toWebResponse(execute(icannClient, target, request)), null)
        } catch (e: Exception) {
            Fetched(htmlResponse(502, "Gateway unreachable", e.message.toString()), null)
        }
    }

    private fun fetchSite(
        request: WebResourceRequest, host: String, siteUrl: String, webViewUrl: String, isMain: Boolean,
    ): Fetched {
        val state = hostClient(host)
        if (siteUrl.startsWith("https://")) {
            return try {
                val resp = execute(state.client, siteUrl, request)
                // When the trust manager reports no mode, CA is assumed. The value is recorded
                // before any redirect is followed.
                val sec = state.trustManager.lastMode ?: Security.CA
                // Stored under the lowercase host, the same key used for [hostClients].
                hostSecurity[host.lowercase()] = sec
                finish(resp, request, siteUrl, isMain, sec)
            } catch (e: Exception) {
                // Falling back to cleartext depends on the host's TLSA:
                //   - TLSA PUBLISHED    -> never cleartext; fail closed.
                //   - NO TLSA           -> a cleartext attempt is allowed.
                //   - TLSA lookup FAILED -> absence cannot be proven, so
                //     refuse rather than downgrade.
                Log.i(TAG, "https fetch failed for $host (${e.message})")
                // Only a main-frame load may fall back. A subresource gets an error page and is
                // never downgraded.
                if (isMain) {
                    val records = try { tlsaFor(host) } catch (_: Exception) { null }
                    if (TlsaMatcher.cleartextAllowed(records)) {
                        val cleartext = webViewUrl.substring("https://".length)
                        Fetched(metaRefreshResponse("http://$cleartext"), null)
                    } else {
                        Fetched(
                            htmlResponse(
                                502,
                                "Unreachable",
                                "$host publishes a TLS pin (TLSA) but the https " +
                                    "connection failed (${e.message}). Refusing to fall " +
                                    "back to cleartext for a pinned site.",
                            ),
                            null,
                        )
                    }
                } else {
                    Fetched(htmlResponse(502, "Unreachable", "https fetch failed: ${e.message}"), null)
                }
            }
        }
        // http:// request. Cleartext to a TLSA-pinned host is the downgrade
        // DANE exists to prevent, so it is refused.
        val records = try { tlsaFor(host) } catch (_: Exception) { null }
        if (!TlsaMatcher.cleartextAllowed(records)) {
            // A null list means the lookup failed, as opposed to a pin being published. Only a
            // published pin may send the user to https instead.
            if (records == null) {
                // INCONCLUSIVE: the lookup failed (already warned in tlsaFor,
                // which also caches the failure). We cannot prove the absence
                // of a pin, so cleartext stays refused.
                return Fetched(
                    htmlResponse(
                        502,
                        "Cannot verify",
                        "The TLSA lookup for $host failed, so cleartext cannot be " +
                            "proven acceptable. Refusing rather than downgrading — try again.",
                    ),
                    null,
                )
            }
            if (isMain) {
                val cleartext = webViewUrl.substring("http://".length)
                return Fetched(metaRefreshResponse("https://$cleartext"), null)
            }
            return Fetched(
                htmlResponse(502, "Blocked", "cleartext request to a TLSA-pinned host"),
                null,
            )
        }
        // No pin: plain http.
        return try {
            val resp = execute(state.client, siteUrl, request)
            // This is reached only when the host has no pin, so the site is recorded as HTTP.
            hostSecurity[host.lowercase()] = Security.HTTP
            finish(resp, request, siteUrl, isMain, Security.HTTP)
        } catch (e: Exception) {
            Log.w(TAG, "http fetch failed for $host: $e")
            Fetched(
                htmlResponse(
                    502, "Unreachable",
                    "$host resolved via DoH but the site could not be reached " +
                        "over https or http (${e.message}).",
                ),
                null,
            )
        }
    }

    /** Follow manual redirects (so each hop is re-classified), then return the
     *  final response — or a blocked-namespace page when a hop lands in a
     *  blocked namespace. A redirect of the main frame is handed back to the
     *  WebView. [originalUrl] decides scheme-downgrade detection. */
    private fun finish(
        first: Response,
        request: WebResourceRequest,
        originalUrl: String,
        isMain: Boolean,
        security: Security,
    ): Fetched {
        var resp = first
        var current = originalUrl
        // Decided once from the first URL, so an https chain can never step down to http at any
        // later hop.
        val downgradeCheck = originalUrl.startsWith("https://")
        var hops = 0

        // At most 5 follow-up requests. If the fifth answer is still a 3xx, the check after the
        // loop reports a redirect loop.
        while (resp.code in 300..399 && hops < 5) {
            val location = resp.header("Location")
            // Closed before the next request so the connection is released, and also before the
            // early returns below.
            resp.close()
            if (location.isNullOrBlank()) {
                return Fetched(htmlResponse(502, "Bad redirect", "redirect without Location"), null)
            }
            val next = try {
                URI(current).resolve(location.trim()).toString()
            } catch (_: Exception) {
                return Fetched(htmlResponse(502, "Bad redirect", "unparseable Location"), null)
            }
            if (!next.startsWith("http://") && !next.startsWith("https://")) {
                return Fetched(htmlResponse(502, "Bad redirect", "refusing non-http(s) redirect"), null)
            }
            if (downgradeCheck && next.startsWith("http://")) {
                return Fetched(htmlResponse(502, "Blocked", "insecure redirect from https"), null)
            }
            val nextHost = try { URI(next).host ?: "" } catch (_: Exception) { "" }
            Namespaces.forHost(nextHost)?.let { return Fetched(blockedResponse(it), null) }

            // A main-frame redirect is not followed here. The WebView navigates to it itself, so
            // its address bar and origin follow the hop.
            if (isMain) {
                return Fetched(metaRefreshResponse(classifier.toWebViewUrl(next)), null)
            }
            // Each hop is classified again, so a redirect out to an ICANN host leaves the host's
            // DANE client behind.
            val client = if (classifier.isHnsHost(nextHost)) hostClient(nextHost).client else icannClient
            current = next
            resp = try {
                execute(client, current, request)
            } catch (e: Exception) {
                return Fetched(htmlResponse(502, "Unreachable", "redirect fetch failed: ${e.message}"), null)
            }
            hops++
        }
        // The hop limit was reached while the answer was still a redirect.
        if (resp.code in 300..399) {
            resp.close()
            return Fetched(htmlResponse(502, "Redirect loop", "too many redirects"), null)
        }
        // Only top-level documents carry the Security badge.
        return Fetched(toWebResponse(resp), if (isMain) security else null)
    }

    @Throws(IOException::class)
    private fun execute(client: OkHttpClient, url: String, request: WebResourceRequest): Response {
        val b = Request.Builder().url(url)
        // Forward the real request headers (including Cookie); the app's
        // user agent is added only when the request has none.
        var sentUa = false
        request.requestHeaders?.forEach { (k, v) ->
            // OkHttp negotiates and decodes compression itself.
            if (k.equals("Accept-Encoding", true)) return@forEach
            if (k.equals("User-Agent", true)) sentUa = true
            b.header(k, v)
        }
        // Added only when the request has no User-Agent, so the WebView's own value wins.
        if (!sentUa) b.header("User-Agent", userAgent)
        // HEAD is the only other method that reaches this point, and it goes out without a body.
        if (request.method.equals("HEAD", true)) b.head()
        return client.newCall(b.build()).execute()
    }

    // ---- Response helpers -------------------------------------------------

    private fun toWebResponse(resp: Response): WebResourceResponse {
        val mime = (resp.header("Content-Type") ?: "application/octet-stream")
            .substringBefore(';').trim().ifEmpty { "application/octet-stream" }
        val charset = resp.header("Content-Type")
            ?.let { Regex("charset=([^;]+)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)?.trim() }

        // Content-Encoding is dropped because OkHttp has already decoded the body.
        // Transfer-Encoding describes the framing, not the bytes handed over. Set-Cookie is
        // dropped because [webkitCookieJar] has already stored those cookies in CookieManager.
        // Repeated headers are joined, so two Vary values become "Accept, Origin".
        val headers = mutableMapOf<String, String>()
        resp.headers.names().forEach { name ->
            if (!name.equals("Content-Encoding", true) &&
                !name.equals("Transfer-Encoding", true) &&
                !name.equals("Set-Cookie", true)
            ) {
                headers[name] = resp.headers(name).joinToString(", ")
            }
        }
        // WebResourceResponse rejects an empty reason phrase. With no message, a 204 gets "OK" and
        // a 404 gets "Status 404".
        val phrase = resp.message.ifEmpty { if (resp.code in 200..299) "OK" else "Status ${resp.code}" }
        val body = resp.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))
        // WebResourceResponse rejects status codes below 100 and in the 300–399 range, so those
        // become 502. A redirect reaching this point has already been refused or handed back by
        // [finish].
        val code = resp.code.takeIf { it >= 100 && it !in 300..399 } ?: 502
        return WebResourceResponse(mime, charset, code, phrase, headers, body)
    }

    /** A minimal HTML page that navigates the main frame to [location]. */
    private fun metaRefreshResponse(location: String): WebResourceResponse {
        // "&" is replaced first so the entities added afterwards are not escaped a second time.
        // Quotes are escaped because the value sits inside attributes.
        val escaped = location.replace("&", "&amp;").replace("\"", "&quot;")
            .replace("<", "&lt;").replace(">", "&gt;")
        val html = """
            <!doctype html><html><head><meta charset="utf-8">
            <meta http-equiv="refresh" content="0;url=$escaped"></head>
            <body><p>Redirecting to <a href="$escaped">$escaped</a>…</p></body></html>
        """.trimIndent()
        return WebResourceResponse("text/html", "utf-8", 200, "OK",
            mapOf("Cache-Control" to "no-store"), html.byteInputStream())
    }

    /** Honest page for a recognised-but-deliberately-unsupported namespace. */
    private fun blockedResponse(ns: Namespaces.Blocked): WebResourceResponse {
        // Only text content is escaped here. The values are never placed inside an attribute.
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val leak = ns.leak?.let { "<p class=\"note\">${esc(it)}</p>" } ?: ""
        val html = """
            <!doctype html><html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <style>:root{color-scheme:light dark}
            body{font:15px/1.6 system-ui,sans-serif;max-width:32em;margin:18vh auto 0;padding:0 20px}
            h2{font-weight:600}p{color:#888}
            .note{border-left:3px solid currentColor;padding-left:1em}</style></head><body>
            <h2>${esc(ns.title)} is not supported yet</h2>
            <p>${esc(ns.detail)}</p>$leak</body></html>
        """.trimIndent()
        return WebResourceResponse(
            "text/html", "utf-8", 501, "Not implemented",
            mapOf("Cache-Control" to "no-store", "X-Resolution-Namespace" to ns.namespace),
            html.byteInputStream(),
        )
    }

    private fun htmlResponse(status: Int, title: String, message: String): WebResourceResponse {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val html = """
            <!doctype html><html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <style>:root{color-scheme:light dark}
            body{font:15px/1.6 system-ui,sans-serif;max-width:32em;margin:18vh auto 0;padding:0 20px}
            h2{font-weight:600}p{color:#888}</style></head><body>
            <h2>${esc(title)}</h2><p>${esc(message)}</p></body></html>
        """.trimIndent()
        return WebResourceResponse("text/html", "utf-8", status, title, mapOf("Cache-Control" to "no-store"), html.byteInputStream())
    }

    private data class CachedResolution(val res: HnsResolver.Resolution, val at: Long)

    private class CachedTlsa(
        /** `null` = the lookup did not complete — INCONCLUSIVE, not absent. */
        val records: List<DnsCodec.DnsRecord>?,
        val at: Long,
        val ttlMs: Long,
    )

    companion object {
        private const val TAG = "HnsEngine"

        private const val MAX_CACHE_ENTRIES = 512
        private const val MAX_HOST_CLIENTS = 64
        private const val RESOLVE_TTL_MS = 300_000L
        /** How long a failed TLSA lookup is cached. */
        private const val TLSA_FAILURE_TTL_MS = 15_000L

        /** IPFS gateways, probed in order. */
        val IPFS_GATEWAYS = listOf("content-gateway.example", "pinthis.cloud", "gateway.pinata.cloud")
        /** Arweave gateways, probed in order. */
        val ARWEAVE_GATEWAYS = listOf("arweave.net", "permagate.io", "ar-io.dev")

        /**
         * The map is kept in access order, so a read also moves an entry and reads need the lock
         * as much as writes do. The eldest entry is dropped as soon as an insert makes the size
         * exceed max.
         */
        private fun <K, V> lruMap(max: Int): MutableMap<K, V> =
            Collections.synchronizedMap(
                object : LinkedHashMap<K, V>(max, 0.75f, true) {
                    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > max
                },
            )
    }

    /**
     * Resolve a host through the resolver. Definitive verdicts are cached for
     * a few minutes so a page doesn't trigger a dozen lookups for its
     * subresources.
     */
    fun resolve(host: String): HnsResolver.Resolution {
        // A name that differs only by case or a trailing dot shares one cache entry. For example,
        // "Foo.Bar." becomes "foo.bar".
        val h = host.lowercase().removeSuffix(".")
        // Blocked namespaces never go to DNS.
        Namespaces.forHost(h)?.let {
            throw IllegalArgumentException("refusing to resolve $h: ${it.namespace} namespace never goes to DNS")
        }

        val now = System.currentTimeMillis()
        // An entry is fresh for 300 000 ms, which is 5 minutes. A stale entry stays until it is
        // overwritten or evicted.
        resolutionCache[h]?.let { if (now - it.at < RESOLVE_TTL_MS) return it.res }

        val res = resolver.resolve(h)
        // An unregistered verdict is not cached; the next lookup asks again.
        if (res != HnsResolver.Resolution.Unregistered) {
            resolutionCache[h] = CachedResolution(res, now)
            res.source?.let { hostSource[h] = it }
        }
        return res
    }

    /** The still-fresh cached verdict for a host, if a fetch already made it
     *  (no network). */
    fun cachedResolution(host: String): HnsResolver.Resolution? {
        val h = host.lowercase().removeSuffix(".")
        return resolutionCache[h]?.takeIf { System.currentTimeMillis() - it.at < RESOLVE_TTL_MS }?.res
    }

    /**
     * TLSA records for an HNS host:
     *   - lookup COMPLETED with records -> returned (and cached).
     *   - lookup COMPLETED with NONE    -> genuine absence; an empty list, cached.
     *   - lookup FAILED                 -> INCONCLUSIVE: `null`, cached for
     *     [TLSA_FAILURE_TTL_MS] — which [TlsaMatcher.cleartextAllowed] treats as
     *     "refuse cleartext".
     */
    fun tlsaFor(host: String): List<DnsCodec.DnsRecord>? {
        val key = host.lowercase().removeSuffix(".")

        // A site resolved through `_op` already carries its TLSA records.
        val site = cachedResolution(key) as? HnsResolver.Resolution.Site
        // A site resolved through `_op` with TLSA records answers from the resolution cache. It
        // does not consult [tlsaCache] or send a lookup.
        if (site != null && site.op != null && site.tlsa != null) {
            return site.tlsa
        }

        val now = System.currentTimeMillis()

        tlsaCache[key]?.let {
            // Each entry keeps its own lifetime. A failure stays for 15 s, while records or a
            // genuine absence stay for 300 s.
            if (now - it.at < it.ttlMs) return it.records
        }

        val records = resolver.tlsa(key)
        // A failure is cached for a short time only, so a transient outage gets retried soon,
        // while cleartext stays refused until then.
        if (records == null) {
            Log.w("HnsDoH", "tlsa $key: DoH lookup FAILED — inconclusive (fail closed), retry in ${TLSA_FAILURE_TTL_MS / 1000}s")
            tlsaCache[key] = CachedTlsa(null, now, TLSA_FAILURE_TTL_MS)
            return null
        }
        if (records.isEmpty()) {
            Log.i("HnsDoH", "tlsa $key: none published (genuine absence, cached)")
        }
        // An empty list is cached as well, as proof that nothing is published. The cleartext
        // decisions depend on this.
        tlsaCache[key] = CachedTlsa(records, now, RESOLVE_TTL_MS)
        return records
    }

}
