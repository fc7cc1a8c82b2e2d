// Stands in for the WebView engine (a renderer): loads pages through the app's WebViewClient, keeps history and the page's text, runs no JavaScript.
package one.hns.browser.stubs

import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebBackForwardList
import android.webkit.WebHistoryItem
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.net.ConnectException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.Executors

@Implements(WebView::class)
class ShadowWebView : org.robolectric.shadows.ShadowWebView() {
    @RealObject private lateinit var view: WebView

    private class Entry(var url: String, val data: String?, var title: String = "")
    private class Res(val mime: String = "text/html", val body: String = "", val disposition: String? = null,
        val length: Long = -1, val redirect: String? = null, val error: Pair<Int, String>? = null)

    private val entries = ArrayList<Entry>()
    private var index = -1
    private var gen = 0
    private val current get() = entries.getOrNull(index)
    private val main = Handler(Looper.getMainLooper())
    /** The shown page's HTML and its text (tags stripped); loading is true from a load's start to its finish. */
    var pageHtml = ""; private set
    var pageText = ""; private set
    var loading = false; private set

    @Implementation override fun loadUrl(url: String) = loadUrl(url, null)
    /**
     * The headers argument is ignored: each request carries only the User-Agent and Accept headers
     * from Req, whereas the platform WebView adds the given headers to the request.
     */
    @Implementation override fun loadUrl(url: String, headers: Map<String, String>?) = push(Entry(url, null))
    /**
     * mimeType, encoding and historyUrl are ignored. The data is shown as HTML, and the entry is
     * kept under baseUrl (about:blank when null). The platform WebView uses historyUrl for the
     * history entry.
     */
    @Implementation override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) =
        push(Entry(baseUrl ?: "about:blank", data))
    @Implementation override fun getUrl(): String? = current?.url
    @Implementation override fun getTitle(): String? = current?.let { it.title.ifEmpty { it.url } }
    @Implementation override fun canGoBack() = index > 0
    @Implementation override fun canGoForward() = index < entries.size - 1
    @Implementation override fun goBack() = goBackOrForward(-1)
    @Implementation override fun goForward() = goBackOrForward(1)
    @Implementation override fun goBackOrForward(steps: Int) { if (index + steps in entries.indices) { index += steps; load(false) } }
    @Implementation override fun reload() { if (current != null) load(true) }
    @Implementation fun stopLoading() { gen++; loading = false }
    @Implementation override fun destroy() { stopLoading(); super.destroy() }
    /**
     * No script is run, unlike the platform WebView. A given callback always gets the string
     * "null" on the main thread, whatever the script would return.
     */
    @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        callback?.let { main.post { it.onReceiveValue("null") } }
    }

    @Implementation override fun copyBackForwardList(): WebBackForwardList = History(entries.map { Item(it.url, it.title) }, index)

    /** Draws the page's title and text, so that a picture of the screen shows the page. */
    @Implementation protected fun onDraw(canvas: Canvas) {
        val d = view.resources.displayMetrics.density
        val text = listOfNotNull(current?.title, pageText).filter { it.isNotEmpty() }.joinToString("\n\n")
        canvas.drawColor(Color.WHITE); canvas.save(); canvas.translate(12 * d, 12 * d)
        // Only plain text wraps here, at the view's width less 12dp margins, in 14dp type. None of
        // the page's styles, images or layout is drawn.
        StaticLayout.Builder.obtain(text, 0, text.length, TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply { textSize = 14 * d },
            (view.width - (24 * d).toInt()).coerceAtLeast(1)).build().draw(canvas)
        canvas.restore()
    }

    /** The engine sets the view's frame (the stock shadow leaves it 0x0): done here as View does. */
    @Implementation protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        viewSetFrame.invokeWithArguments(view, left, top, right, bottom) as Boolean

    private fun push(e: Entry) {
        while (entries.size > index + 1) entries.removeAt(entries.size - 1)
        entries.add(e); index = entries.size - 1
        load(false)
    }

    /** Loads the current entry as the engine does: onPageStarted, then the app's shouldInterceptRequest on an IO thread. */
    private fun load(isReload: Boolean) {
        val e = current ?: return
        val g = ++gen
        loading = true
        view.setWillNotDraw(false)
        val ua = view.settings.userAgentString ?: ""
        main.post {
            if (g == gen) {
                webViewClient?.onPageStarted(view, e.url, null)
                webChromeClient?.onProgressChanged(view, 10)
                io.execute { val r = fetch(e, ua); main.post { if (g == gen) commit(e, r, isReload, ua) } }
            }
        }
    }

    /**
     * Only the top-level document is fetched. The page's images, scripts and style sheets are
     * never requested, so shouldInterceptRequest sees one request per load, where the platform
     * WebView also asks about each subresource.
     */
    private fun fetch(e: Entry, ua: String): Res {
        if (e.data != null) return Res(body = e.data)
        val req = Req(e.url, ua)
        val answer = try { webViewClient?.shouldInterceptRequest(view, req) } catch (x: Exception) { null }
        if (answer != null) {
            val bytes = answer.data?.use { it.readBytes() } ?: ByteArray(0)
            return Res(answer.mimeType ?: "text/html", String(bytes, runCatching { charset(answer.encoding!!) }.getOrDefault(Charsets.UTF_8)),
                answer.responseHeaders.orEmpty().entries.firstOrNull { it.key.equals("Content-Disposition", true) }?.value, bytes.size.toLong())
        }
        if (e.url.startsWith("about:")) return Res()
        if (!e.url.startsWith("http:") && !e.url.startsWith("https:")) return Res(error = WebViewClient.ERROR_UNSUPPORTED_SCHEME to "net::ERR_UNKNOWN_URL_SCHEME")
        return try {
            http.newCall(Request.Builder().url(e.url).apply { req.requestHeaders.forEach { (k, v) -> header(k, v) } }.build()).execute().use { resp ->
                val mime = (resp.header("Content-Type") ?: "text/html").substringBefore(';').trim().lowercase()
                val disposition = resp.header("Content-Disposition")
                when {
                    resp.isRedirect && resp.header("Location") != null -> Res(redirect = resolve(e.url, resp.header("Location")!!))
                    isDownload(mime, disposition) -> Res(mime, "", disposition, resp.body?.contentLength() ?: -1)
                    else -> Res(mime, resp.body?.string().orEmpty())
                }
            }
        } catch (x: Exception) {
            Res(error = when (x) {
                is UnknownHostException -> WebViewClient.ERROR_HOST_LOOKUP to "net::ERR_NAME_NOT_RESOLVED"
                is ConnectException -> WebViewClient.ERROR_CONNECT to "net::ERR_CONNECTION_REFUSED"
                else -> WebViewClient.ERROR_UNKNOWN to "net::ERR_FAILED ($x)"
            })
        }
    }

    private fun commit(e: Entry, r: Res, isReload: Boolean, ua: String) {
        val client = webViewClient
        if (r.redirect != null) {
            if (client?.shouldOverrideUrlLoading(view, Req(r.redirect, ua, true)) == true) loading = false
            else { e.url = r.redirect; load(false) }
            return
        }
        if (isDownload(r.mime, r.disposition)) {
            // A download leaves the page and the history as they were.
            if (current === e) { entries.removeAt(index); index-- }
            loading = false
            downloadListener?.onDownloadStart(e.url, ua, r.disposition, r.mime, r.length)
            return
        }
        var html = r.body
        r.error?.let { (code, desc) ->
            html = "<title>Webpage not available</title><p>The webpage at ${e.url} could not be loaded because:</p><p>$desc</p>"
            client?.onReceivedError(view, Req(e.url, ua), Err(code, desc))
        }
        val title = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(html)?.groupValues?.get(1)
            ?.let { decode(it).trim() }
        e.title = title ?: ""
        pageHtml = html
        pageText = if (r.mime == "text/html" || r.mime.contains("xml")) text(html) else if (r.mime.startsWith("text/")) html else ""
        view.invalidate()
        client?.doUpdateVisitedHistory(view, e.url, isReload)
        if (title != null) webChromeClient?.onReceivedTitle(view, title)
        webChromeClient?.onProgressChanged(view, 100)
        loading = false
        client?.onPageFinished(view, e.url)
        val refresh = Regex("<meta[^>]+http-equiv\\s*=\\s*[\"']?refresh[\"']?[^>]*content\\s*=\\s*[\"']\\s*(\\d+)\\s*[;,]\\s*(?:url\\s*=\\s*)?([^\"'>]+)",
            RegexOption.IGNORE_CASE).find(html) ?: return
        val delay = refresh.groupValues[1].toInt()
        val to = resolve(e.url, decode(refresh.groupValues[2]))
        val g = gen
        main.postDelayed({
            if (g == gen && current === e && webViewClient?.shouldOverrideUrlLoading(view, Req(to, ua)) != true) {
                // A refresh within a second replaces the history entry, as the engine does.
                if (delay <= 1) { entries[index] = Entry(to, null); load(false) } else push(Entry(to, null))
            }
        }, delay * 1000L)
    }

    private class Req(val u: String, val ua: String, val redirect: Boolean = false) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = redirect
        /**
         * Always false, even for a load the user started by tapping a link, for which the platform
         * WebView reports true.
         */
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("User-Agent" to ua, "Accept" to "text/html,application/xhtml+xml,*/*;q=0.8")
    }

    private class Err(val code: Int, val desc: String) : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription(): CharSequence = desc
    }

    private class Item(val u: String, val t: String) : WebHistoryItem() {
        /**
         * Each item reports id 0 and a null favicon, and clone returns the same object rather than
         * a copy, unlike the platform's items.
         */
        @Deprecated("") override fun getId() = 0
        override fun getUrl() = u; override fun getOriginalUrl() = u; override fun getTitle() = t
        override fun getFavicon() = null; override fun clone() = this
    }

    private class History(val items: List<Item>, val at: Int) : WebBackForwardList() {
        override fun getCurrentItem() = items.getOrNull(at); override fun getCurrentIndex() = at
        override fun getItemAtIndex(i: Int) = items.getOrNull(i); override fun getSize() = items.size; override fun clone() = this
    }

    companion object {
        private val viewSetFrame = MethodHandles.privateLookupIn(WebView::class.java, MethodHandles.lookup()).findSpecial(View::class.java,
            "setFrame", MethodType.methodType(Boolean::class.javaPrimitiveType, IntArray(4).map { Int::class.javaPrimitiveType }), WebView::class.java)
        private val io = Executors.newCachedThreadPool { r -> Thread(r, "webview-io").apply { isDaemon = true } }
        /** Built on first use, after the test CA is trusted. */
        private val http by lazy { OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build() }

        /** What the engine shows; anything else, or an attachment, goes to the DownloadListener. */
        private fun isDownload(mime: String, disposition: String?) = disposition?.trim()?.startsWith("attachment", true) == true ||
            !(mime.startsWith("text/") || mime.startsWith("image/") || mime.contains("xml") || mime.contains("json"))

        private fun resolve(base: String, ref: String) = runCatching { URI(base).resolve(ref.trim()).toString() }.getOrDefault(ref.trim())

        /** The page's visible text: scripts, styles and the head dropped, blocks on lines of their own. */
        fun text(html: String): String = decode(html
            .replace(Regex("<(script|style|head|title|template)\\b.*?</\\1\\s*>|<!--.*?-->", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), " ")
            .replace(Regex("<(br|/p|/div|/h\\d|/li|/tr|/pre|hr)\\b[^>]*>", RegexOption.IGNORE_CASE), "\n").replace(Regex("<[^>]*>"), " "))
            .lines().map { it.replace(Regex("\\s+"), " ").trim() }.filter { it.isNotEmpty() }.joinToString("\n")

        private val entities = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ")
        private fun decode(s: String) = s.replace(Regex("&(#x?)?(\\w+);")) { m ->
            val (hash, n) = m.destructured
            if (hash.isEmpty()) entities[n] ?: m.value
            else runCatching { String(Character.toChars(n.toInt(if (hash == "#x") 16 else 10))) }.getOrDefault(m.value)
        }
    }
}
