package one.hns.browser

import android.graphics.Bitmap
import android.webkit.WebView
import one.hns.browser.core.SearchCore

/**
 * Per-tab state.
 */
class Tab(val id: Long) {
    var url: String = ""
    var displayUrl: String = ""
    var title: String = ""
    var favicon: Bitmap? = null
    var savedState: ByteArray? = null
    var pendingUrl: String? = null  // queued navigation for a sleeping tab
    var pendingScrollY = 0
    /**
     * Epoch milliseconds, first set when the tab is created.
     */
    var lastActive = System.currentTimeMillis()
    var isLoading = false
    var progress = 0
    var trust = TrustState.NONE
    /**
     * Holds all state of one tab, shared by the WebView clients, MainActivity and
     * SearchController: page and loading data, saved state for hibernation, HNS gateway fields and
     * search-page fields.
     */
    var webView: WebView? = null    // null = hibernated OR search-tab panel state
    var gatewayViaHns = true

    var pinned = false

    var hnsCid: String? = null
    var hnsDisplay: String? = null
    var hnsGatewayPrefix: String? = null
    var hnsGatewayHost: String? = null

    // last search this tab ran
    var lastSearchQuery: String? = null

    // wildroot://search per-tab state
    var searchQuery: String? = null
    var searchCat: String = "all"
    var searchLoading = false
    var searchResults: List<SearchCore.RankedResult> = emptyList()
    var searchStats: String = ""
    /**
     * Only SearchController's run changes it, increasing it by one per search.
     */
    var searchGen = 0L

    fun isSearchTab(): Boolean = searchQuery != null
    /**
     * A tab with no WebView counts as sleeping unless it has a search query, since search tabs
     * show a panel without a WebView.
     */
    val sleeping: Boolean get() = webView == null && !isSearchTab()
}
