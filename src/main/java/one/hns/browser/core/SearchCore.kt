/*
 * Takes one query, builds a task per Engine, runs them on the caller's executor through the
 * injected fetch, and passes the raw text to each engine's parse. The per-engine lists then go to
 * aggregate, which merges them under normalizeUrl keys and ranks them; metasearch drops results
 * with unsafe schemes and reports per-engine counts. parseBang yields a category string of the
 * kind enginesFor turns into an engine list. Mutable state lives only in locals of aggregate and
 * metasearch, so calls share nothing but constant regexes and maps.
 */
package one.hns.browser.core

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

// Metasearch core. Fan the query to several open engines, parse
// each response to normalized {title,url,snippet,meta}, normalize URLs
// (drop scheme, tracking params and fragments), score
// cross-engine agreement (result in N engines floats up; top-position beats
// deep), and carry `meta` (authors · year · venue · citations) through.
// HTTP transport is injected through the `fetch` function.
object SearchCore {

    /**
     * snippet and meta default to empty; DdgLite sets only title and url.
     */
    data class SearchResult(val title: String, val url: String, val snippet: String = "", val meta: String = "")

    /**
     * parse gets the raw response body; the JSON engines catch their own parse exceptions and
     * return an empty list.
     */
    interface Engine { val name: String; fun url(q: String): String; fun parse(text: String): List<SearchResult> }

    /**
     * enginesFor sends "all" and any unknown string to its else branch.
     */
    val CATEGORY_NAMES = listOf("all", "web", "academic", "wiki")

    /**
     * Keys are lowercase; parseBang lowercases the matched token, so "!W" also maps to wiki.
     */
    private val BANGS = mapOf(
        "!a" to "academic", "!academic" to "academic",
        "!w" to "wiki", "!wiki" to "wiki",
        "!web" to "web")

    /**
     * Removes each complete tag, so "a<b>c</b>" becomes "ac"; a lone "<" with no closing ">"
     * stays.
     */
    fun stripTags(s: String) = s.replace(Regex("<[^>]*>"), "")
    // &amp; goes last, so an entity spelled out as text is decoded once.
    fun decodeEntities(s: String) = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#x2F;", "/").replace("&#39;", "'").replace("&amp;", "&")

    /**
     * Form encoding turns spaces into "+"; each engine appends the result as its last query
     * parameter.
     */
    private fun enc(q: String) = URLEncoder.encode(q, "UTF-8")

    object DdgLite : Engine {
        override val name = "duckduckgo"
        override fun url(q: String) = "https://lite.duckduckgo.com/lite/?q=" + enc(q)
        override fun parse(text: String): List<SearchResult> {
            val out = mutableListOf<SearchResult>()
            // The pattern requires href to come before class inside the tag; group 2 is the inner
            // HTML up to the first closing </a>.
            Regex("""<a[^>]+href="([^"]+)"[^>]+class=['"]result-link['"][^>]*>([\s\S]*?)</a>""")
                .findAll(text).forEach { m ->
                    if (out.size >= 20) return@forEach
                    // The href is entity-decoded first so that "&amp;" becomes a real "&"
                    // separator for the uddg lookup; a null from extractDdgUrl drops the match.
                    val u = extractDdgUrl(decodeEntities(m.groupValues[1])) ?: return@forEach
                    val title = decodeEntities(stripTags(m.groupValues[2])).trim()
                    if (u.isNotEmpty() && title.isNotEmpty()) out += SearchResult(title, u)
                }
            return out
        }
        fun extractDdgUrl(href: String): String? {
            Regex("[?&]uddg=([^&]+)").find(href)?.let {
                // Malformed percent escapes throw here and yield null; decoding also turns "+"
                // into a space.
                return try { URLDecoder.decode(it.groupValues[1], "UTF-8") } catch (e: Exception) { null }
            }
            return if (href.startsWith("//")) "https:$href" else href
        }
    }

    object Wikipedia : Engine {
        override val name = "wikipedia"
        override fun url(q: String) =
            "https://en.wikipedia.org/w/api.php?action=opensearch&limit=8&format=json&origin=*&search=" + enc(q)
        override fun parse(text: String): List<SearchResult> = try {
            val arr = JSONArray(text)
            // The opensearch reply is an array [query, titles, descriptions, urls]; if urls is
            // shorter than titles, getString throws and the whole list becomes empty.
            val titles = arr.getJSONArray(1); val descs = arr.getJSONArray(2); val urls = arr.getJSONArray(3)
            (0 until titles.length()).map {
                SearchResult(titles.getString(it), urls.getString(it), descs.optString(it, ""))
            }
        } catch (e: Exception) { emptyList() }
    }

    object OpenAlex : Engine {
        override val name = "openalex"
        override fun url(q: String) = "https://api.openalex.org/works?per-page=10&search=" + enc(q)
        override fun parse(text: String): List<SearchResult> = try {
            // A missing "results" array gives an empty list instead of an exception.
            val arr = JSONObject(text).optJSONArray("results") ?: JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                val w = arr.getJSONObject(i)
                val authors = w.optJSONArray("authorships") ?: JSONArray()
                // Only the first three authorships are read, and entries without a display name
                // are skipped.
                val names = (0 until minOf(3, authors.length())).mapNotNull { j ->
                    authors.getJSONObject(j).optJSONObject("author")?.optString("display_name")?.takeIf { it.isNotEmpty() }
                }
                val loc = w.optJSONObject("primary_location")
                val venue = loc?.optJSONObject("source")?.optString("display_name") ?: ""
                // The URL falls back from landing page to DOI to the work id; loc may be null,
                // hence isNullOrEmpty, and values equal to the text "null" are rejected.
                val url = loc?.optString("landing_page_url").takeUnless { it.isNullOrEmpty() || it == "null" }
                    ?: w.optString("doi").takeUnless { it.isEmpty() || it == "null" }
                    ?: w.optString("id")
                val title = w.optString("display_name"); val year = w.optInt("publication_year", 0)
                val cites = w.optInt("cited_by_count", 0)
                // A work with neither title nor URL is dropped. Meta joins only non-empty parts,
                // e.g. authors "A, B", year 2020, no venue, 5 citations gives "A, B · 2020 · 5
                // citations".
                if (title.isEmpty() || url.isEmpty()) null
                else SearchResult(title, url,
                    meta = listOf(names.joinToString(", "), if (year > 0) year.toString() else "",
                        venue, if (cites > 0) "$cites citations" else "")
                        .filter { it.isNotEmpty() }.joinToString(" · "))
            }
        } catch (e: Exception) { emptyList() }
    }

    object Arxiv : Engine {
        override val name = "arxiv"
        override fun url(q: String) = "https://export.arxiv.org/api/query?max_results=10&search_query=all:" + enc(q)
        override fun parse(text: String): List<SearchResult> {
            // Returns the first matching tag's text with tags stripped, entities decoded and
            // whitespace collapsed, or "" when the tag is absent.
            fun pick(b: String, tag: String): String {
                val m = Regex("<$tag[^>]*>([\\s\\S]*?)</$tag>").find(b) ?: return ""
                return decodeEntities(stripTags(m.groupValues[1])).replace(Regex("\\s+"), " ").trim()
            }
            // drop(1) discards the feed header before the first entry, which carries the feed's
            // own id and title.
            return text.split("<entry>").drop(1).take(10).mapNotNull { b ->
                val id = pick(b, "id"); val t = pick(b, "title"); val year = pick(b, "published").take(4)
                val authors = Regex("<name>([\\s\\S]*?)</name>").findAll(b)
                    .take(3).map { decodeEntities(it.groupValues[1]).trim() }.toList()
                if (id.isEmpty() || t.isEmpty()) null
                else SearchResult(t, id.replaceFirst("http:", "https:"), pick(b, "summary").take(220),
                    listOf(authors.joinToString(", "), year, "arXiv").filter { it.isNotEmpty() }.joinToString(" · "))
            }
        }
    }

    object Crossref : Engine {
        override val name = "crossref"
        override fun url(q: String) = "https://api.crossref.org/works?rows=10&query=" + enc(q)
        override fun parse(text: String): List<SearchResult> = try {
            // getJSONObject throws when "message" is missing, which the catch turns into an empty
            // list.
            val arr = JSONObject(text).getJSONObject("message").optJSONArray("items") ?: JSONArray()
            (0 until arr.length()).mapNotNull { i ->
                val w = arr.getJSONObject(i)
                val authors = w.optJSONArray("author") ?: JSONArray()
                val names = (0 until minOf(3, authors.length())).mapNotNull { j ->
                    val a = authors.getJSONObject(j)
                    // Given and family names are joined with a space; an author with neither is
                    // skipped.
                    listOf(a.optString("given"), a.optString("family")).filter { it.isNotEmpty() }.joinToString(" ").takeIf { it.isNotEmpty() }
                }
                // The year is issued.date-parts[0][0]; a gap at any level gives 0, which meta
                // omits.
                val year = w.optJSONObject("issued")?.optJSONArray("date-parts")?.optJSONArray(0)?.optInt(0, 0) ?: 0
                val title = w.optJSONArray("title")?.optString(0) ?: ""
                // Without a URL field, a doi.org link is built from the DOI.
                val doi = w.optString("DOI"); val url = w.optString("URL").ifEmpty { if (doi.isNotEmpty()) "https://doi.org/$doi" else "" }
                val venue = w.optJSONArray("container-title")?.optString(0) ?: ""
                val refs = w.optInt("is-referenced-by-count", 0)
                if (title.isEmpty() || url.isEmpty()) null
                else SearchResult(title, url,
                    meta = listOf(names.joinToString(", "), if (year > 0) year.toString() else "", venue,
                        if (refs > 0) "$refs citations" else "").filter { it.isNotEmpty() }.joinToString(" · "))
            }
        } catch (e: Exception) { emptyList() }
    }

    fun enginesFor(cat: String): List<Engine> = when (cat) {
        "web" -> listOf(DdgLite, Wikipedia)
        "academic" -> listOf(OpenAlex, Arxiv, Crossref)
        "wiki" -> listOf(Wikipedia)
        else -> listOf(DdgLite, Wikipedia, OpenAlex)
    }

    data class BangResult(val query: String, val cat: String)

    fun parseBang(query: String, cat: String? = null): BangResult {
        /**
         * A bang needs whitespace and text after it: "!a transformers" gives ("transformers",
         * "academic"), while a bare "!w" does not match.
         */
        val m = Regex("^(![a-zA-Z]+)\\s+(.*)$").find(query.trim())
        if (m != null) {
            val c = BANGS[m.groupValues[1].lowercase()]
            // An unknown bang such as "!x foo" falls through, keeping the full query with its
            // bang.
            if (c != null) return BangResult(m.groupValues[2], c)
        }
        return BangResult(query, cat ?: "all")
    }

    /**
     * Matches parameter names by case-insensitive prefix, so utm_source and UTM_Medium are both
     * dropped.
     */
    private val TRACKER_PARAM = Regex("^(utm_|fbclid|gclid|ref|ref_src|mc_)", RegexOption.IGNORE_CASE)

    /** Dedup key: fragment and tracking params dropped, trailing slash and http(s) scheme removed, lowercased. */
    fun normalizeUrl(url: String): String = try {
        var base = url.substringBefore('#')
        val q = base.indexOf('?')
        if (q != -1) {
            val path = base.substring(0, q); val query = base.substring(q + 1)
            val kept = query.split('&').filter { !TRACKER_PARAM.containsMatchIn(it.substringBefore('=')) }
            base = if (kept.isEmpty()) path else "$path?${kept.joinToString("&")}"
        }
        base.removeSuffix("/").replace(Regex("^https?://"), "").lowercase()
    } catch (e: Exception) { url.lowercase() }

    data class RankedResult(val title: String, val url: String, val snippet: String, val meta: String,
                            val engines: List<String>, val score: Double)
    data class PerEngine(val name: String, val results: List<SearchResult>)
    data class EngineStat(val name: String, val count: Int)
    data class SearchOutcome(val results: List<RankedResult>, val stats: List<EngineStat>)

    fun aggregate(perEngine: List<PerEngine>): List<RankedResult> {
        class Entry(var title: String, val url: String, var snippet: String, var meta: String) {
            val engines: LinkedHashSet<String> = LinkedHashSet()
            var posSum: Int = 0
            var posN: Int = 0
        }
        /**
         * Insertion order is kept, and sortedByDescending is stable, so equal scores stay in
         * first-seen order.
         */
        val acc = LinkedHashMap<String, Entry>()
        for (ev in perEngine) {
            for ((pos, r) in ev.results.withIndex()) {
                if (r.url.isEmpty()) continue
                val key = normalizeUrl(r.url)
                // The first occurrence fixes the URL shown; later duplicates only enrich meta,
                // snippet and title.
                val e = acc.getOrPut(key) { Entry(r.title, r.url, r.snippet, r.meta) }
                if (r.meta.length > e.meta.length) e.meta = r.meta
                // engines is a set, so an engine repeating a key counts once there, while posSum
                // and posN grow for every hit.
                e.engines += ev.name; e.posSum += pos; e.posN += 1
                if (r.snippet.length > e.snippet.length) e.snippet = r.snippet
                if (r.title.length > e.title.length && r.title.isNotEmpty()) e.title = r.title
            }
        }
        /**
         * Example: found by two engines at positions 0 and 4 scores 2000 - 2 = 1998; one engine at
         * position 0 scores 1000, so engine count outweighs position.
         */
        return acc.values.map {
            RankedResult(it.title, it.url, it.snippet, it.meta, it.engines.toList(),
                score = it.engines.size * 1000.0 - it.posSum.toDouble() / maxOf(1, it.posN))
        }.sortedByDescending { it.score }
    }

    private val SAFE_SCHEMES = setOf("http", "https", "hns")
    fun isSafeResultUrl(url: String): Boolean {
        // Without "://" the scheme is "", so relative links and "mailto:" or "javascript:" URLs
        // fail.
        val scheme = url.substringBefore("://", "").lowercase()
        return scheme in SAFE_SCHEMES
    }

    /** Fan the query out to every engine in parallel, parse, aggregate + rank, keep only safe schemes. */
    fun metasearch(query: String, engines: List<Engine>, executor: ExecutorService,
                   timeoutMs: Long = 6000, fetch: (String) -> String?): SearchOutcome {
        val tasks = engines.map { eng ->
            Callable {
                // Only fetch failures are caught here; an exception from parse surfaces through
                // the future and is handled at get.
                val text = try { fetch(eng.url(query)) } catch (e: Exception) { null }
                PerEngine(eng.name, if (text == null) emptyList() else eng.parse(text))
            }
        }
        val perEngine = try {
            // The overall deadline is timeoutMs plus one second; tasks still running then are
            // cancelled, and get on them throws.
            executor.invokeAll(tasks, timeoutMs + 1000, TimeUnit.MILLISECONDS)
                .mapIndexed { i, f -> try { f.get() } catch (e: Exception) { PerEngine(engines[i].name, emptyList()) } }
        } catch (e: Exception) { engines.map { PerEngine(it.name, emptyList()) } }
        val aggregated = aggregate(perEngine).filter { isSafeResultUrl(it.url) }
        // Counts are raw parsed results per engine, taken before merging and scheme filtering.
        val stats = perEngine.map { EngineStat(it.name, it.results.size) }
        return SearchOutcome(aggregated, stats)
    }
}
