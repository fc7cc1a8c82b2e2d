package one.hns.browser

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.webkit.WebView

/**
 * Owns the tab model and enforces the resident-WebView budget.
 *
 * Each Tab owns its own WebView, shown in the single visible container the host provides.
 * WebViews are created lazily (only when a tab is first selected), and at most [keepLive] tabs hold
 * a live WebView; excess least-recently-active tabs are discarded to bundles. Time-based discard of
 * long-idle tabs runs off a periodic checker.
 */
class TabManager(private val host: Host) {

    interface Host {
        /** Create the WebView for a tab. */
        fun createWebView(tab: Tab): WebView
        /** Called before any WebView is destroyed so the host can release its per-tab resources.
         *  Optional. */
        fun onWebViewDestroying(wv: WebView) {}
        /** Place a tab's WebView into the visible area (tab becomes active). */
        fun attachWebView(tab: Tab)
        /** Remove the given tab's WebView from view (without destroying it). */
        fun detachWebView(tab: Tab)
        /** The active tab changed. */
        fun onActiveTabChanged(tab: Tab?)
        /** Tab list / active index changed. */
        fun onTabsChanged()
    }

    val tabs = mutableListOf<Tab>()
    var activeIndex = -1
        private set
    private var nextId = 1L

    private val handler = Handler(Looper.getMainLooper())
    /** Maximum number of tabs that may hold a live WebView at once (active included). */
    var keepLive: Int = 3
    /** Discard a tab's WebView after it has been idle this long. */
    var idleMillis: Long = 25 * 60_000L
    private val idleChecker = object : Runnable {
        // Reschedules itself every minute until destroyAll.
        override fun run() { discardIdle(); handler.postDelayed(this, 60_000L) }
    }

    init { handler.postDelayed(idleChecker, 60_000L) }

    val activeTab: Tab? get() = tabs.getOrNull(activeIndex)
    fun indexOf(tab: Tab): Int = tabs.indexOf(tab)

    /** Open a fresh tab (optionally not selected, for "open in background"). */
    fun newTab(select: Boolean = true): Tab {
        val t = Tab(nextId++)
        tabs.add(t)
        if (select) select(t) else host.onTabsChanged()
        return t
    }

    fun select(tab: Tab) {
        val idx = tabs.indexOf(tab)
        if (idx == -1) return
        val previous = activeTab
        // Re-selecting the live active tab only refreshes the list.
        if (previous === tab && tab.webView != null) { host.onTabsChanged(); return }
        if (previous != null && previous !== tab) host.detachWebView(previous)
        activeIndex = idx
        tab.lastActive = System.currentTimeMillis()
        if (!tab.isSearchTab()) materialize(tab)          // search-tab has no WebView
        host.attachWebView(tab)
        host.onActiveTabChanged(tab)
        host.onTabsChanged()
        enforceKeepLive()
    }

    /** Close a tab; if it was active, select a neighbor (or open a fresh tab if none remain). */
    fun close(tab: Tab) {
        val idx = tabs.indexOf(tab)
        if (idx == -1) return
        val wasActive = idx == activeIndex
        tabs.removeAt(idx)
        host.detachWebView(tab)
        destroy(tab)
        if (tabs.isEmpty()) { activeIndex = -1; newTab(select = true); return }
        if (wasActive) {
            // This forces select through the full attach path. The index may still point at the
            // tab that slid into the removed slot.
            activeIndex = -1
            // Picks the tab that moved into the closed slot, or the new last tab if the closed one
            // was last.
            select(tabs[idx.coerceAtMost(tabs.size - 1)])
        } else {
            // A removal before the active tab shifts it one slot left.
            if (idx < activeIndex) activeIndex--
            host.onTabsChanged()
        }
    }

    /** Close every tab except [keep] (skipping pinned). */
    fun closeOthers(keep: Tab) {
        val toClose = tabs.filter { it !== keep && !it.pinned }
        for (t in toClose) { tabs.remove(t); host.detachWebView(t); destroy(t) }
        // Indices are stale after the removals. Pinned tabs stay open.
        activeIndex = -1
        select(keep)
    }

    /** Ensure [tab] has a live WebView (restore bundle or load its pending URL). Idempotent. */
    fun materialize(tab: Tab) {
        if (tab.webView != null) return
        val wv = host.createWebView(tab); tab.webView = wv
        val saved = tab.savedState
        if (saved != null) {
            val b = unmarshall(saved)
            // On an unreadable bundle or failed restore, savedState is kept and the pending URL is
            // loaded instead.
            if (b == null || wv.restoreState(b) == null) tab.pendingUrl?.let { wv.loadUrl(it) }
            else tab.savedState = null
        } else {
            tab.pendingUrl?.let { wv.loadUrl(it) }
        }
        tab.pendingUrl = null
    }

    /** Save [tab]'s session and release its resident WebView + memory. */
    fun discard(tab: Tab) {
        if (tab === activeTab) return
        val wv = tab.webView ?: return
        val b = Bundle(); wv.saveState(b)
        val bytes = marshall(b)
        tab.savedState = bytes.takeIf { it.isNotEmpty() && !b.isEmpty }
        // With no usable state, the tab falls back to reloading its URL.
        if (tab.savedState == null && tab.url.isNotEmpty()) tab.pendingUrl = tab.url // restore by reloading
        host.detachWebView(tab)
        destroy(tab)
        host.onTabsChanged()
    }

    /** If more non-active tabs hold a live WebView than the budget allows, discard the LRU ones. */
    private fun enforceKeepLive() {
        val resident = tabs.filter { it.webView != null && it !== activeTab }
        // The active tab counts toward keepLive, so background tabs get keepLive - 1 slots. With
        // keepLive 3 and 4 resident background tabs, excess is 2. A keepLive of 0 or 1 leaves no
        // background WebView.
        val excess = resident.size - (keepLive - 1).coerceAtLeast(0)
        if (excess <= 0) return
        // Since false sorts before true, unpinned tabs go first, oldest lastActive first. Pinned
        // tabs are discarded only when unpinned ones don't cover the excess.
        resident.sortedWith(compareBy<Tab>({ it.pinned }, { it.lastActive }))
            .take(excess).forEach { discard(it) }
    }

    private fun discardIdle() {
        val now = System.currentTimeMillis()
        // Unlike the budget check, idle discard never touches pinned tabs.
        tabs.filter { it !== activeTab && it.webView != null && !it.pinned && now - it.lastActive > idleMillis }
            .forEach { discard(it) }
    }

    private fun destroy(tab: Tab) {
        val wv = tab.webView ?: return
        // Host failures are ignored so the WebView is still destroyed.
        try { host.onWebViewDestroying(wv) } catch (_: Exception) {}   // let host release per-tab resources
        wv.destroy()
        tab.webView = null
    }

    /** Stop the idle checker and tear down all WebViews. */
    fun destroyAll() {
        handler.removeCallbacks(idleChecker)
        tabs.forEach { destroy(it) }
    }

    companion object {
        fun marshall(b: Bundle): ByteArray {
            val p = Parcel.obtain()
            return try { p.writeBundle(b); p.marshall() } finally { p.recycle() }
        }
        fun unmarshall(bytes: ByteArray): Bundle? {
            val p = Parcel.obtain()
            return try {
                // Rewinds so the bundle is read from the start.
                p.unmarshall(bytes, 0, bytes.size); p.setDataPosition(0)
                p.readBundle(TabManager::class.java.classLoader)
            } catch (_: Exception) { null } finally { p.recycle() }
        }
    }
}
