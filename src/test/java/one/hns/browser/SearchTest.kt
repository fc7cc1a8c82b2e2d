/*
 * Tests the search panel that a typed non-address brings up. launch builds MainActivity once per
 * test after StandIns.start(), and the helpers type a query, press Go and wait on the search_stats
 * text, which starts with "Searching" until results arrive and then reads "N results · engine
 * (count) · …". rows() renders each result through the list's adapter to read its title and the
 * engines it came from, and chip() finds a category chip by its label. SearchEngines.requests
 * counts the requests the engines received, so a test can show that results were reused from a
 * cache instead of being fetched again.
 */
package one.hns.browser

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import one.hns.browser.stubs.SearchEngines
import one.hns.browser.stubs.ShadowWebView
import one.hns.browser.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * Set in launch; one test replaces it with an activity started from a link.
     */
    private lateinit var a: MainActivity

    @Before fun launch() {
        StandIns.start()
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Idles before each check, so a condition already met after posted work returns at once;
     * idle() runs only tasks already due without moving the clock, and the 20 ms sleeps give
     * engine threads real time within the 10 s limit.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) { idle(); if (ok()) return; assertTrue("timed out: $what", System.currentTimeMillis() < end); Thread.sleep(20) }
    }
    private fun stats() = a.findViewById<TextView>(R.id.search_stats).text.toString()
    private fun type(text: String) = a.findViewById<EditText>(R.id.url_input).run { setText(text); onEditorAction(EditorInfo.IME_ACTION_GO) }
    /**
     * Returns the summary line once it no longer starts with "Searching".
     */
    private fun search(text: String): String { type(text); waitFor("results of $text") { !stats().startsWith("Searching") }; return stats() }
    private fun tabTitle(i: Int = 0) = a.findViewById<LinearLayout>(R.id.tab_strip).getChildAt(i).findViewById<TextView>(R.id.tab_title).text.toString()
    /** The result rows as shown: "title | via". */
    private fun rows(): List<String> = a.findViewById<ListView>(R.id.search_list).let { l ->
        (0 until (l.adapter?.count ?: 0)).map { i -> l.adapter.getView(i, null, l).let {
            it.findViewById<TextView>(R.id.result_title).text.toString() + " | " + it.findViewById<TextView>(R.id.result_via).text } }
    }
    private fun chip(name: String) = a.findViewById<LinearLayout>(R.id.search_chips).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) as TextView }.first { it.text.toString() == name } }

    @Test fun allMergesItsEnginesAndChipsSearchAgain() {
        val before = SearchEngines.requests.get()
        // Duplicates merge: 2 + 1 + 2 = 5 hits become 4 results, and the shared title lists both
        // engines it came from.
        assertEquals("4 results · duckduckgo (2) · wikipedia (1) · openalex (2)", search("quantum computing"))
        // One request per engine of the category.
        assertEquals(3, SearchEngines.requests.get() - before)
        val rows = rows()
        assertEquals("Quantum computing | duckduckgo · wikipedia", rows[0])
        assertTrue(rows.toString(), "Error rates in small quantum computing devices | openalex" in rows)
        // The chip reruns the same query in its category: four hits from openalex, arxiv and
        // crossref merge into 2 results.
        chip("Academic").performClick(); waitFor("academic") { !stats().startsWith("Searching") }
        assertEquals("2 results · openalex (2) · arxiv (1) · crossref (1)", stats())
        assertEquals("Error rates in small quantum computing devices | openalex · crossref", rows()[0])
        chip("Wiki").performClick(); waitFor("wiki") { !stats().startsWith("Searching") }
        assertEquals(listOf("Quantum computing | wikipedia"), rows())
    }

    @Test fun bangsPickTheCategoryAndAnUnknownBangStaysInTheQuery() {
        // Per-engine counts are taken before merging: openalex and crossref share their one hit,
        // so there is 1 result.
        assertEquals("1 results · openalex (1) · arxiv (0) · crossref (1)", search("!a coral reef"))
        assertEquals("1 results · openalex (1) · arxiv (0) · crossref (1)", search("!academic coral reef"))
        assertEquals("1 results · wikipedia (1)", search("!w coral reef"))
        assertEquals("1 results · wikipedia (1)", search("!wiki coral reef"))
        // duckduckgo's 2 and wikipedia's 1 merge into 2 results.
        assertEquals("2 results · duckduckgo (2) · wikipedia (1)", search("!web coral reef"))
        // The bang is stripped from the tab title.
        assertEquals("coral reef — Search", tabTitle())
        // Unknown: kept in the query, in the tab's category (web).
        assertEquals("3 results · duckduckgo (3) · wikipedia (2)", search("!maps coral reef")) // "maps" matches too
        // An unknown bang stays in both the query and the title.
        assertEquals("!maps coral reef — Search", tabTitle())
    }

    @Test fun aResultOpensInTheSameTabAndBackShowsTheCachedResults() {
        val shown = search("!w quantum")
        val list = a.findViewById<ListView>(R.id.search_list)
        // Counting from here shows the return trip below sends no new request.
        val before = SearchEngines.requests.get()
        // Taps result 0 with a freshly built row view.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val web = { Shadow.extract<ShadowWebView>(a.findViewById<ViewGroup>(R.id.web_container).getChildAt(0)).pageText }
        waitFor("the result page") { tabTitle() == "Quantum computing" && "superposition and entanglement of qubits" in web() }
        // Still two strip children: the result opened in the same tab instead of a new one.
        assertEquals(2, a.findViewById<LinearLayout>(R.id.tab_strip).childCount)
        assertEquals("https://en.wikipedia.org/wiki/Quantum_computing", a.findViewById<EditText>(R.id.url_input).text.toString())
        // Back returns to the results, shown again from the cache with the same summary.
        a.onBackPressedDispatcher.onBackPressed(); idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.search_panel).visibility)
        assertEquals(shown, stats())
        assertEquals(listOf("Quantum computing | wikipedia"), rows())
        assertEquals(before, SearchEngines.requests.get())
    }

    @Test fun noMatchShowsNoResultsAndAFailingEngineIsLeftOut() {
        assertEquals("0 results · duckduckgo (0) · wikipedia (0) · openalex (0)", search("zyzzyva qwertyuiop"))
        assertEquals(emptyList<String>(), rows())
        // A query with fail-openalex gets openalex listed with 0 and none of its rows, while
        // duckduckgo and wikipedia still merge into 2.
        assertEquals("2 results · duckduckgo (2) · wikipedia (1) · openalex (0)", search("quantum computing fail-openalex"))
        assertEquals(listOf("Quantum computing | duckduckgo · wikipedia", "Learn quantum computing | duckduckgo"), rows())
    }

    @Test fun anEmptyQueryShowsTheHomePage() {
        search("coral reef")
        // Input of spaces only counts as empty and goes back to the home page.
        type("   ")
        idle()
        assertEquals(View.GONE, a.findViewById<View>(R.id.search_panel).visibility)
        assertEquals(a.getString(R.string.new_tab_title), tabTitle())
        assertEquals("", a.findViewById<EditText>(R.id.url_input).text.toString())
    }

    @Test fun aSearchInAnotherTabDoesNotStrandTheFirst() {
        // type() does not wait, so the first tab's search is still running when the new tab opens.
        type("quantum computing")
        a.findViewById<View>(R.id.btn_new_tab).performClick()
        search("coral reef")
        a.findViewById<LinearLayout>(R.id.tab_strip).getChildAt(0).performClick()
        // Selecting the first tab again must show its own 4 results, not the second tab's.
        waitFor("the first tab's results") { stats().startsWith("4 results") }
    }

    @Test fun aSearchFromALinkKeepsItsTitleWhileTheHomePageFinishes() {
        // A VIEW intent whose data is plain text instead of an address runs it as a search at
        // launch.
        a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("coral reef"))).setup().get()
        waitFor("results") { stats().startsWith("3 results") }
        // childCount - 2 is the last tab pill, just before the new-tab button.
        assertEquals("coral reef — Search", tabTitle(a.findViewById<LinearLayout>(R.id.tab_strip).childCount - 2))
    }
}
