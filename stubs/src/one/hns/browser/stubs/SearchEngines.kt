// Stands in for the five search engines the in-tab search calls (DuckDuckGo lite, Wikipedia opensearch, OpenAlex, arXiv, Crossref), each answering in its own format from stubs/search-corpus.txt, and for the sites of the corpus's documents.
package one.hns.browser.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * A document matches when it holds any query word (in its title, text, authors or venue); hits rank by
 * the number of query words held, then by those in the title, then corpus order.
 * Failure switch: a query word `fail-<engine>` (e.g. `fail-openalex`) makes that engine answer HTTP 500.
 */
object SearchEngines {
    /** Requests the engines answered, JVM-wide (tests count them). */
    val requests = System.getProperties().let { p -> synchronized(p) { p.getOrPut("stubs.search.requests") { AtomicInteger() } } } as AtomicInteger

    class Doc(val kind: String, val year: String, val title: String, val url: String, val authors: List<String>, val venue: String, val text: String) {
        val words = words("$title $text $venue ${authors.joinToString(" ")}")
        val doi = url.startsWith("https://doi.org/")
    }

    private fun words(s: String) = Regex("[\\p{L}\\p{N}]+").findAll(s.lowercase()).map { it.value }.toSet()

    private val corpus by lazy {
        File("stubs/search-corpus.txt").readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { l ->
            val f = l.split('|').map { it.trim() }
            Doc(f[0], f[1], f[2], f[3], f[4].split(';').map { it.trim() }.filter { it.isNotEmpty() }, f[5], f[6])
        }
    }

    /** Host -> engine name, path, query parameter, limit parameter, the documents it holds. */
    private class Engine(val name: String, val path: String, val param: String, val limit: String, val holds: (Doc) -> Boolean)
    private val ENGINES = mapOf(
        "lite.duckduckgo.com" to Engine("duckduckgo", "/lite/", "q", "", { it.kind != "academic" }),
        "en.wikipedia.org" to Engine("wikipedia", "/w/api.php", "search", "limit", { it.kind == "wiki" }),
        "api.openalex.org" to Engine("openalex", "/works", "search", "per-page", { it.kind == "academic" }),
        "export.arxiv.org" to Engine("arxiv", "/api/query", "search_query", "max_results", { it.kind == "academic" && "arxiv.org/" in it.url }),
        "api.crossref.org" to Engine("crossref", "/works", "query", "rows", { it.kind == "academic" && it.doi }))

    /** The engines, and each document's host other than the web host's own site, which serves its pages itself. */
    fun start() {
        ENGINES.keys.forEach { WebHost.route(it, HttpHandler(::answer)) }
        corpus.map { URI(it.url).host }.filter { it !in ENGINES && it != WebHost.WEB }.forEach { WebHost.route(it, HttpHandler(::page)) }
    }

    /** The document at this address: its title as the page's title and heading, its text below; else not found. */
    private fun page(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").substringBefore(':').lowercase()
        val d = corpus.firstOrNull { URI(it.url).let { u -> u.host == host && u.path == ex.requestURI.path } }
            ?: return WebHost.send(ex, 404, "text/plain", "not found")
        WebHost.send(ex, 200, "text/html", WebHost.page(esc(d.title), "<h1>${esc(d.title)}</h1><p>${esc(d.text)}</p>"))
    }

    private fun answer(ex: HttpExchange) {
        val e = ENGINES.getValue(ex.requestHeaders.getFirst("Host").substringBefore(':').lowercase())
        if (ex.requestURI.path != e.path) return page(ex)
        requests.incrementAndGet()
        val params = (ex.requestURI.rawQuery ?: "").split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val q = params[e.param].orEmpty().removePrefix("all:")
        if ("fail-${e.name}" in q.split(' ')) return WebHost.send(ex, 500, "text/plain", "engine failure asked for")
        val qw = words(q)
        val hits = corpus.filter(e.holds).map { d -> d to qw.count { it in d.words } * 10 + qw.count { it in words(d.title) } }
            .filter { it.second >= 10 }.sortedByDescending { it.second }.map { it.first }
            .take(params[e.limit]?.toIntOrNull() ?: 30)
        when (e.name) {
            "duckduckgo" -> WebHost.send(ex, 200, "text/html", ddg(q, hits))
            "wikipedia" -> WebHost.send(ex, 200, "application/json", JSONArray(listOf(q, JSONArray(hits.map { it.title }),
                JSONArray(hits.map { it.text }), JSONArray(hits.map { it.url }))).toString())
            "openalex" -> WebHost.send(ex, 200, "application/json", openAlex(hits))
            "arxiv" -> WebHost.send(ex, 200, "application/atom+xml", arxiv(q, hits))
            else -> WebHost.send(ex, 200, "application/json", crossref(hits))
        }
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun ddg(q: String, hits: List<Doc>) = "<!DOCTYPE html><html><head><title>${esc(q)} at DuckDuckGo</title></head><body>" +
        "<form action=\"/lite/\" method=\"post\"><input name=\"q\" value=\"${esc(q)}\"></form><table>" +
        hits.withIndex().joinToString("") { (i, d) ->
            "<tr><td>${i + 1}.&nbsp;</td><td><a rel=\"nofollow\" href=\"//duckduckgo.com/l/?uddg=${URLEncoder.encode(d.url, "UTF-8")}&amp;rut=$i\" class='result-link'>${esc(d.title)}</a></td></tr>" +
                "<tr><td></td><td class='result-snippet'>${esc(d.text)}</td></tr><tr><td></td><td><span class='link-text'>${esc(d.url.substringAfter("://"))}</span></td></tr>"
        }.ifEmpty { "<tr><td>No results.</td></tr>" } + "</table></body></html>"

    /** OpenAlex gives a work known only by its DOI no landing page (JSON null), as it does for some works. */
    private fun openAlex(hits: List<Doc>) = JSONObject().put("meta", JSONObject().put("count", hits.size)).put("results", JSONArray(hits.map { d ->
        JSONObject().put("id", "https://openalex.org/W${1000 + corpus.indexOf(d)}").put("doi", if (d.doi) d.url else JSONObject.NULL)
            .put("display_name", d.title).put("publication_year", d.year.toInt())
            .put("authorships", JSONArray(d.authors.map { JSONObject().put("author", JSONObject().put("display_name", it)) }))
            .put("primary_location", JSONObject().put("landing_page_url", if (d.doi) JSONObject.NULL else d.url)
                .put("source", if (d.venue.isEmpty()) JSONObject.NULL else JSONObject().put("display_name", d.venue)))
    })).toString()

    private fun arxiv(q: String, hits: List<Doc>) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">" +
        "<id>http://arxiv.org/api/query</id><title type=\"html\">ArXiv Query: search_query=all:${esc(q)}</title>" +
        "<opensearch:totalResults xmlns:opensearch=\"http://a9.com/-/spec/opensearch/1.1/\">${hits.size}</opensearch:totalResults>\n" +
        hits.joinToString("") { d ->
            "<entry><id>${d.url.replaceFirst("https:", "http:")}</id><published>${d.year}-01-01T00:00:00Z</published>" +
                "<title>${esc(d.title)}</title><summary>${esc(d.text)}</summary>" + d.authors.joinToString("") { "<author><name>${esc(it)}</name></author>" } + "</entry>\n"
        } + "</feed>"

    private fun crossref(hits: List<Doc>) = JSONObject().put("status", "ok").put("message-type", "work-list").put("message",
        JSONObject().put("total-results", hits.size).put("items", JSONArray(hits.map { d ->
            JSONObject().put("DOI", d.url.removePrefix("https://doi.org/")).put("URL", d.url).put("title", JSONArray(listOf(d.title)))
                .put("author", JSONArray(d.authors.map { JSONObject().put("given", it.substringBeforeLast(' ')).put("family", it.substringAfterLast(' ')) }))
                .put("issued", JSONObject().put("date-parts", JSONArray(listOf(JSONArray(listOf(d.year.toInt()))))))
                .put("container-title", JSONArray(listOf(d.venue)))
        }))).toString()
}
