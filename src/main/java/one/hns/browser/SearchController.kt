/*
 * Runs and shows the search page of a tab, keeping all search state on the Tab rather than here,
 * so one controller serves every tab. run snapshots the query and category, clears old results and
 * starts the metasearch in the background, and the UI-thread callback writes results back into the
 * Tab. render rebuilds chips, stats and list from the Tab's fields alone. A chip click changes
 * searchCat and calls run again.
 */
package one.hns.browser

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import one.hns.browser.core.SearchCore

// wildroot://search: category chips, a metasearch results list and a compact
// stats line. A generation counter drops late deliveries from superseded
// queries, and results are only rendered while the tab is active.
// Searches run on a 2-thread dispatch pool, engine fetches on a 4-thread pool.
class SearchController(
    private val activity: MainActivity,
    private val chips: LinearLayout,
    private val stats: TextView,
    private val list: ListView,
    private val fetch: (String) -> String?,
) {
    private val dispatch: ExecutorService = Executors.newFixedThreadPool(2)
    private val enginePool: ExecutorService = Executors.newFixedThreadPool(4)

    fun run(tab: Tab) {
        // A tab without a query is not a search tab, so nothing happens.
        val query = tab.searchQuery ?: return
        val cat = tab.searchCat
        // The generation is bumped and captured first: if run A gets gen 5 and a chip click starts
        // run B with gen 6, A's late result sees searchGen 6 and is dropped.
        val gen = ++tab.searchGen
        tab.searchLoading = true
        // Old results are cleared at once so the previous query's list is not shown while loading.
        tab.searchResults = emptyList()
        tab.searchStats = "Searching…"
        if (activity.isActiveTab(tab)) render(tab)
        dispatch.execute {
            // heavy HTTP + merge off the UI thread
            val res = SearchCore.metasearch(query, SearchCore.enginesFor(cat), enginePool, fetch = fetch)
            activity.runOnUiThread {
                // Query and category are compared too, which catches changes made to the Tab
                // without a new run.
                if (tab.searchGen != gen || tab.searchQuery != query || tab.searchCat != cat) return@runOnUiThread
                tab.searchLoading = false
                tab.searchResults = res.results
                // For example, 12 results from two engines give "12 results · a (7) · b (5)".
                tab.searchStats = "${res.results.size} results · ${res.stats.joinToString(" · ") { "${it.name} (${it.count})" }}"
                // Results are stored even for a background tab, and a later render call on that
                // tab shows them.
                if (activity.isActiveTab(tab)) render(tab)
            }
        }
    }

    fun render(tab: Tab) {
        renderChips(tab)
        stats.text = if (tab.searchLoading) "Searching…" else tab.searchStats
        // A fresh adapter wraps the tab's current list on every render.
        list.adapter = ResultAdapter(tab.searchResults)
        // The click reads the tab's list at click time, and getOrNull yields nothing for a
        // position outside it.
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, pos, _ ->
            tab.searchResults.getOrNull(pos)?.let { activity.openSearchResult(tab, it.url) }
        }
    }

    private fun renderChips(tab: Tab) {
        // Every chip is rebuilt so the highlight always follows the tab's current category.
        chips.removeAllViews()
        for (cat in SearchCore.CATEGORY_NAMES) {
            val chip = TextView(activity).apply {
                text = cat.replaceFirstChar { it.uppercase() }
                textSize = 13f
                val active = cat == tab.searchCat
                setBackgroundResource(if (active) R.drawable.bg_chip_active else R.drawable.bg_chip)
                setTextColor(activity.getColor(if (active) android.R.color.white else R.color.chrome_fg))
                setPadding(dp(14), dp(6), dp(14), dp(6))
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = dp(6) }
                setOnClickListener {
                    // Tapping the chip that is already active starts no new search.
                    if (tab.searchCat != cat) {
                        tab.searchCat = cat
                        run(tab)   // re-run with the new category
                    }
                }
            }
            chips.addView(chip)
        }
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, 14 dp gives 38.5, stored as 38.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()

    // compact "host/path" display (scheme dropped, a bare "/" path omitted)
    private fun prettyUrl(url: String): String = try {
        val u = URI(url)
        val host = u.host ?: url
        val path = u.path.takeIf { it != "/" }.orEmpty()
        host + path
    } catch (ignored: Exception) {
        // A string that cannot be parsed as a URI is shown unchanged.
        url
    }

    private inner class ResultAdapter(
        private val items: List<SearchCore.RankedResult>,
    ) : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row view is reused, and every field below is reset so it keeps no text
            // from its previous item.
            val v = convertView ?: LayoutInflater.from(activity)
                .inflate(R.layout.search_result_item, parent, false)
            val r = items[position]
            v.findViewById<TextView>(R.id.result_title).text = r.title
            v.findViewById<TextView>(R.id.result_url).text = prettyUrl(r.url)
            v.findViewById<TextView>(R.id.result_meta).apply {
                // An empty meta or snippet line is hidden so the row closes up.
                visibility = if (r.meta.isNotEmpty()) View.VISIBLE else View.GONE; text = r.meta
            }
            v.findViewById<TextView>(R.id.result_snippet).apply {
                visibility = if (r.snippet.isNotEmpty()) View.VISIBLE else View.GONE; text = r.snippet
            }
            v.findViewById<TextView>(R.id.result_via).text = r.engines.joinToString(" · ")
            return v
        }
    }
}
