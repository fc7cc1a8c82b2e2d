/*
 * Runs the browser's single screen: a tab strip, an address bar with a trust icon, a content area
 * that shows either a tab's WebView or its native search panel, and the menus around them. Typed
 * input goes through navigate, where UrlClassifier picks a route. Handshake names are resolved by
 * HnsEngine on a background executor, and each result is posted back to the UI thread as a direct
 * site load, a content-gateway load or an error page. TabManager holds the tabs and calls back
 * through TabManager.Host to create, attach and tear down WebViews, while the page callbacks keep
 * each tab's address, progress and trust current. Tab state is saved to session.json through a
 * debounced write and read back once in onCreate; the relays and the apps bridge are created
 * lazily and closed or detached with the activity or the WebView.
 */
package one.hns.browser

import android.app.Dialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import one.hns.browser.apps.AppDiscovery
import one.hns.browser.apps.HandshakeBridge
import one.hns.browser.core.HnsResolver
import one.hns.browser.core.HnsResolver.Resolution
import one.hns.browser.core.Namespaces
import one.hns.browser.core.Route
import one.hns.browser.core.SearchCore
import one.hns.browser.core.SessionStore
import one.hns.browser.core.TrustPath
import one.hns.browser.core.UrlClassifier
import one.hns.browser.core.apps.AppStore
import one.hns.browser.files.FilesActivity
import one.hns.browser.identity.IdentityActivity
import one.hns.browser.net.HnsEngine
import one.hns.browser.net.HttpRelay
import one.hns.browser.net.PageRelay
import one.hns.browser.net.WsRelay
import one.hns.browser.social.AppTabs
import one.hns.browser.social.SocialActivity

// Single-activity browser chrome: tab strip, address bar, navigation and trust display.
class MainActivity : AppCompatActivity(), TabManager.Host {

    companion object {
        /**
         * Tag for every log line written here, including the status and log messages passed in by
         * both relays.
         */
        private const val TAG = "HnsBrowser"
    }

    /**
     * Assigned in onCreate after the classifier exists. It resolves names, fetches intercepted
     * requests and gives both lazy relays their per-host clients, so neither relay may be touched
     * before onCreate has run.
     */
    private lateinit var engine: HnsEngine
    /**
     * Readable from outside but assigned only here. Built from the bundled ICANN TLD list, it
     * decides which hosts count as Handshake names and converts between the hns and WebView host
     * forms.
     */
    lateinit var classifier: UrlClassifier
        private set

    private lateinit var tabStripScroll: HorizontalScrollView
    private lateinit var tabStrip: LinearLayout
    private lateinit var btnNewTab: ImageButton
    private lateinit var btnBack: ImageButton
    private lateinit var btnReload: ImageButton
    private lateinit var btnMenu: ImageButton
    private lateinit var urlInput: EditText
    private lateinit var trustIcon: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var webContainer: FrameLayout
    private lateinit var searchPanel: LinearLayout
    private lateinit var tabManager: TabManager
    private lateinit var searchController: SearchController
    private lateinit var sessionStore: SessionStore

    /**
     * Runs name resolution, gateway lookups and session writes off the main thread. Every result
     * that touches a tab or a view comes back through runOnUiThread. It is shut down in onDestroy.
     */
    private val backgroundExecutor = Executors.newCachedThreadPool()
    /**
     * Pill view per tab id, cleared and refilled on every refreshStrip. It lets a single pill's
     * progress bar be updated, and lets the active pill be scrolled into view, without redrawing
     * the strip.
     */
    private val pillViews = HashMap<Long, View>()
    /**
     * Main-looper handler and one shared runnable, so removeCallbacks can cancel a pending
     * debounced save before a new one is posted or a save is done directly.
     */
    private val sessionHandler = Handler(Looper.getMainLooper())
    private val sessionSaveRunnable = Runnable { saveSessionNow() }

    // HTTP client used by the in-tab search to fetch result pages.
    private val searchHttp = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    // WebSocket relay for hns:// pages, over the engine's per-host client.
    private val wsRelay: WsRelay by lazy {
        // Each relayed socket gets its client from engine.hostClientFor for its host; status
        // strings from the relay go only to the log.
        WsRelay(
            clientFor = { host -> engine.hostClientFor(host) },
            statusSink = { s -> Log.i(TAG, s) },
        )
    }

    // HTTPS relay for hns:// pages; it answers only for the page's own origin,
    // in either its hns or its WebView host form.
    private val httpRelay: HttpRelay by lazy {
        HttpRelay(
            clientFor = { host -> engine.hostClientFor(host) },
            log = { s -> Log.i(TAG, s) },
            originAllowed = { origin, host ->
                origin == "https://$host" || origin == "https://${classifier.toWebViewHost(host)}"
            },
        )
    }

    // ── Handshake Apps bridge + discovery ─────────────────────────────────────
    private val appBridge: HandshakeBridge by lazy {
        // The second argument is a function, so the installed WebView origins are read again on
        // every call rather than fixed at creation. The picker is given a provider that returns
        // this activity.
        HandshakeBridge(Wildroot.handshake, { Wildroot.apps.installedWebViewOrigins() }).apply {
            installPicker { this@MainActivity }
        }
    }
    /**
     * isIcannHost is the negation of isHnsHost, so any host the classifier does not treat as
     * Handshake counts as ICANN. A change to the installed apps re-applies the bridge to every
     * live WebView through refreshAppBridges.
     */
    private val appDiscovery: AppDiscovery by lazy {
        AppDiscovery(
            store = Wildroot.apps,
            isIcannHost = { host -> !classifier.isHnsHost(host) },
            activity = { this },
            onInstalledChanged = { refreshAppBridges() },
        )
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The classifier must come first: the engine takes it as a constructor argument, and the
        // lazy relays and page callbacks use it afterwards.
        classifier = UrlClassifier(loadIcannTlds())
        // ODoH stays on unless the settings preference odoh.enabled was stored as false. The
        // default WebView user agent is handed to the engine.
        engine = HnsEngine(
            classifier,
            WebSettings.getDefaultUserAgent(this),
            getSharedPreferences("settings", MODE_PRIVATE).getBoolean("odoh.enabled", true),
        )
        tabManager = TabManager(this)
        sessionStore = SessionStore(File(filesDir, "session.json"))
        // Tab memory limits come from settings. By default 3 tabs are kept live with an idle time
        // of 25 minutes, which is converted to milliseconds: 25 × 60,000 = 1,500,000.
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        tabManager.keepLive = prefs.getInt("tabs.keepLive", 3)
        tabManager.idleMillis = prefs.getLong("tabs.idleMinutes", 25L) * 60_000L
        // Views must be bound before SearchController and wireChrome below, because both read
        // them.
        bindViews()
        // Both lambdas read live state on each call: the WebViews currently materialized across
        // all tabs, and a way to post work to the UI thread.
        Wildroot.appTabs.liveWebViews = { tabManager.tabs.mapNotNull { it.webView } }
        Wildroot.appTabs.runOnUi = { r -> runOnUiThread(r) }
        // The last argument is the fetcher the controller uses for result pages. It is a blocking
        // OkHttp call that returns the body of a 2xx response, and null for any other status or
        // any exception, so the controller only ever sees text or null.
        searchController = SearchController(
            this,
            findViewById<LinearLayout>(R.id.search_chips),
            findViewById<TextView>(R.id.search_stats),
            findViewById<ListView>(R.id.search_list),
        ) { url ->
            try {
                // Every result fetch sends a fixed User-Agent and an Accept header for HTML or
                // JSON; use closes the response after the body is read.
                searchHttp.newCall(
                    Request.Builder().url(url)
                        .header("User-Agent", "hns.one-browser")
                        .header("Accept", "text/html,application/json")
                        .build()
                ).execute().use { response ->
                    if (response.isSuccessful) response.body?.string() else null
                }
            } catch (_: Exception) {
                null
            }
        }
        wireChrome()
        // The call is given an empty callback, and nothing in onCreate waits for it.
        Wildroot.socialConnector.connectAll {}

        // Only ACTION_VIEW intents carry a link to open. Any other launch intent is treated as a
        // plain start.
        val deepLink = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
        // The session is restored even when a deep link is present. The saved tabs therefore stay,
        // and the link opens in one extra, selected tab.
        val restored = restoreSession()
        if (deepLink != null) {
            tabManager.newTab(select = true)
            navigate(deepLink)
        } else if (!restored) {
            // With no link and no saved tabs, the activity starts with a single home-page tab.
            showHomePage(tabManager.newTab(select = true))
        }
        // First run without an identity: offer the name claim once.
        if (deepLink == null && !prefs.getBoolean("identity.seen", false)
            && !prefs.getBoolean("identity.notNow", false)
        ) {
            // A failure to read identities counts as having one, so an error never opens the claim
            // screen.
            val noIdentity = try {
                Wildroot.identities.identities().isEmpty()
            } catch (_: Exception) {
                false
            }
            if (noIdentity) openIdentity("pick")
        }
    }

    /**
     * Rebuilds the tabs from session.json and then selects the saved active tab. It returns false
     * when nothing was restored, because load threw, returned null or held zero tabs, so that
     * onCreate opens a home page instead.
     */
    private fun restoreSession(): Boolean {
        val session = try {
            sessionStore.load()
        } catch (e: Exception) {
            Log.w(TAG, "session restore failed: $e")
            null
        }
        if (session == null) return false
        if (session.tabs.isEmpty()) return false
        for (snapshot in session.tabs) {
            // select = false keeps the restore from switching tabs once per snapshot; only the
            // single select at the end shows a tab.
            val tab = tabManager.newTab(select = false)
            tab.title = snapshot.title
            tab.pinned = snapshot.pinned
            // A search snapshot restores only the query, category and address. Its results are not
            // stored, so attachWebView runs the search again when the tab is first shown.
            if (snapshot.searchQuery != null) {
                tab.searchQuery = snapshot.searchQuery
                tab.lastSearchQuery = snapshot.searchQuery
                tab.searchCat = snapshot.searchCat
                tab.displayUrl = snapshot.displayUrl
                tab.trust = TrustState(TrustLevel.SEARCH, getString(R.string.trust_search))
                continue
            }
            tab.url = snapshot.url
            tab.displayUrl = snapshot.displayUrl
            // The saved WebView state bytes are kept on the tab, and collectSession writes them
            // back for any tab that never gets a WebView.
            tab.savedState = snapshot.stateBytes
            // Restored web tabs load lazily when first shown.
            tab.pendingUrl = snapshot.url.ifEmpty { null }
            tab.pendingScrollY = snapshot.scrollY
        }
        // activeIndex is clamped to the tab list. With 3 restored tabs a stored index of 7 selects
        // the third tab and -1 selects the first; the list cannot be empty here because of the
        // check above.
        val index = session.activeIndex.coerceIn(0, tabManager.tabs.size - 1)
        tabManager.select(tabManager.tabs[index])
        return true
    }

    /**
     * Debounces saves: each call cancels the pending save and schedules a new one 2,000 ms later,
     * so a burst of tab changes produces a single write 2 seconds after the last change.
     */
    fun scheduleSessionSave() {
        sessionHandler.removeCallbacks(sessionSaveRunnable)
        sessionHandler.postDelayed(sessionSaveRunnable, 2000)
    }

    /**
     * The snapshot is taken on the calling thread. It reads WebView state, so this must be the UI
     * thread; only the file write goes to the background executor, and a failed write is logged
     * and dropped.
     */
    private fun saveSessionNow() {
        val snapshot = collectSession()
        backgroundExecutor.execute {
            try {
                sessionStore.save(snapshot)
            } catch (e: Exception) {
                Log.w(TAG, "session save failed: $e")
            }
        }
    }

    /**
     * Search tabs are saved by query and category, with no URL, scroll offset or state. Web tabs
     * carry URL, scroll offset and WebView state, and sleeping tabs with no WebView fall back to
     * what they were restored with.
     */
    private fun collectSession(): SessionStore.Session {
        val snaps = tabManager.tabs.map { t ->
            when {
                t.isSearchTab() -> SessionStore.TabSnapshot(
                    url = "",
                    displayUrl = t.displayUrl,
                    title = t.title,
                    pinned = t.pinned,
                    scrollY = 0,
                    stateBytes = null,
                    searchQuery = t.searchQuery,
                    searchCat = t.searchCat
                )

                else -> {
                    val wv = t.webView
                    // Prefer a fresh save when we have a WebView; otherwise keep
                    // whatever we decoded at restore time (hibernated tabs).
                    val blob: ByteArray? = if (wv != null) {
                        val b = Bundle()
                        wv.saveState(b)
                        (if (b.isEmpty) null else TabManager.marshall(b)) ?: t.savedState
                    } else t.savedState
                    SessionStore.TabSnapshot(
                        url = t.url.ifEmpty { t.pendingUrl ?: "" },
                        displayUrl = t.displayUrl,
                        title = t.title,
                        pinned = t.pinned,
                        scrollY = wv?.scrollY ?: t.pendingScrollY,
                        stateBytes = blob
                    )
                }
            }
        }
        return SessionStore.Session(tabManager.activeIndex, snaps)
    }

    /**
     * Cancels the debounced save and starts a write at once, so the latest state is written
     * without waiting out the 2-second delay.
     */
    override fun onPause() {
        sessionHandler.removeCallbacks(sessionSaveRunnable)
        saveSessionNow()
        super.onPause()
    }

    /**
     * A view intent that arrives while the activity is running opens its link in a new selected
     * tab. An intent with no data string is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == Intent.ACTION_VIEW) {
            intent.dataString?.let {
                tabManager.newTab(select = true)
                navigate(it)
            }
        }
    }

    /**
     * Looks up the chrome views from activity_main. Every lateinit view field is set here, so this
     * must run before any listener or callback touches them.
     */
    private fun bindViews() {
        tabStripScroll = findViewById(R.id.tab_strip_scroll)
        tabStrip = findViewById(R.id.tab_strip)
        btnNewTab = findViewById(R.id.btn_new_tab)
        btnBack = findViewById(R.id.btn_back)
        btnReload = findViewById(R.id.btn_reload)
        btnMenu = findViewById(R.id.btn_menu)
        urlInput = findViewById(R.id.url_input)
        trustIcon = findViewById(R.id.trust_icon)
        progressBar = findViewById(R.id.progress)
        webContainer = findViewById(R.id.web_container)
        searchPanel = findViewById(R.id.search_panel)
    }

    private fun wireChrome() {
        // New tab shows the home page, then focuses the address bar and raises the keyboard, ready
        // for typing.
        btnNewTab.setOnClickListener {
            showHomePage(tabManager.newTab(select = true))
            urlInput.requestFocus()
            showKeyboard()
        }
        btnBack.setOnClickListener { goBack() }
        btnReload.setOnClickListener { reloadActive() }
        btnMenu.setOnClickListener { showMenu() }
        trustIcon.setOnClickListener { showTrustSheet() }

        // Accepts either the IME Go action or a hardware Enter key-down. It returns false for
        // anything else, so the editor keeps its default handling.
        urlInput.setOnEditorActionListener { _, actionId, event ->
            val isGo = actionId == EditorInfo.IME_ACTION_GO
            val isEnter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (isGo || isEnter) {
                navigate(urlInput.text.toString())
                hideKeyboard()
                urlInput.clearFocus()
                true
            } else false
        }

        // The cases are checked in order. A search tab or no tab sends the app to the background;
        // otherwise WebView history comes first, then the tab's cached search results, and only
        // then is the app backgrounded. Page history is tried before reopenSearch so that Back
        // inside a visited site stays in that site.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val t = tabManager.activeTab
                val wv = t?.webView
                when {
                    t == null || t.isSearchTab() -> moveTaskToBack(true)
                    wv != null && wv.canGoBack() -> wv.goBack()
                    // Out of a visited result, back to the tab's own search results.
                    reopenSearch(t) -> Unit
                    else -> moveTaskToBack(true)
                }
            }
        })
    }

    // ── Navigation ───────────────────────────────────────────────────────────────

    fun navigate(input: String) {
        // With no active tab a new one is created and selected, so navigate always has a tab to
        // load into.
        val tab = tabManager.activeTab ?: tabManager.newTab(select = true)
        val raw = input.trim()

        // Internal pages: wildroot://<page>
        if (raw.startsWith("wildroot://", ignoreCase = true)) {
            val name = raw.substring("wildroot://".length)
                .substringBefore('/').substringBefore('#').substringBefore('?')
            if (openInternal(name)) return
        }

        // The classifier gets the input as typed, not the trimmed copy. It chooses between a
        // direct load, a Handshake name, IPFS or IPNS, Arweave, a blocked scheme and a search.
        when (val route = classifier.classify(input)) {
            is Route.Load -> loadInTab(tab, route.url)
            is Route.Hns -> navigateHns(tab, route.url)
            is Route.Ipfs -> navigateIpfs(tab, route)
            is Route.Arweave -> navigateArweave(tab, route)
            is Route.Blocked -> showBlockedPage(tab, route)
            is Route.Search -> openSearch(tab, route.query)
        }
    }

    /**
     * ar://<txid>[/path] — Arweave content, fetched through the configured
     * Arweave gateway. An invalid transaction id shows an error page and
     * fetches nothing.
     */
    fun navigateArweave(tab: Tab, route: Route.Arweave) {
        // The validity check comes before any state change, so an invalid address starts no
        // gateway lookup and leaves the tab's gateway fields as they were.
        if (!route.valid) {
            showErrorPage(tab, "Invalid Arweave address", "${route.url}\nAn Arweave transaction id is 43 base64url characters. Nothing was fetched or searched.")
            return
        }
        tab.searchQuery = null; tab.displayUrl = route.url
        tab.trust = TrustState(TrustLevel.RESOLVING, getString(R.string.trust_resolving))
        clearHnsContext(tab)
        updateChrome(); refreshStrip()

        backgroundExecutor.execute {
            val gw = engine.arweaveGateway()
            val gatewayUrl = "https://$gw/${route.txid}${route.rest.ifEmpty { "/" }}"
            runOnUiThread { loadGatewayContent(tab, route.url, gatewayUrl, route.txid, gw, false) }
        }
    }

    /**
     * ipfs://<cid>[/path] / ipns://<name>[/path] — content fetched through the
     * configured IPFS gateway. A malformed identifier shows an error page and
     * fetches nothing.
     */
    fun navigateIpfs(tab: Tab, route: Route.Ipfs) {
        if (!route.valid) {
            showErrorPage(
                tab,
                "Invalid ${if (route.ipns) "IPNS" else "IPFS"} address",
                "${route.url}\nThe ${if (route.ipns) "name" else "CID"} is not syntactically valid. Nothing was fetched or searched.",
            )
            return
        }
        tab.searchQuery = null; tab.displayUrl = route.url
        tab.trust = TrustState(TrustLevel.RESOLVING, getString(R.string.trust_resolving))
        clearHnsContext(tab)
        updateChrome(); refreshStrip()
        backgroundExecutor.execute {
            val gw = engine.gateway()
            val scheme = if (route.ipns) "ipns" else "ipfs"
            val gatewayUrl = "https://$gw/$scheme/${route.id}${route.rest.ifEmpty { "/" }}"
            runOnUiThread { loadGatewayContent(tab, route.url, gatewayUrl, route.id, gw, false) }
        }
    }

    /**
     * displayUrl is set after showErrorPage, which leaves it unchanged, and updateChrome runs
     * again so the bar shows route.shown. The optional leak note is appended after a blank line.
     */
    private fun showBlockedPage(tab: Tab, route: Route.Blocked) {
        tab.searchQuery = null; clearHnsContext(tab)
        val leak = route.info.leak?.let { "\n\n$it" } ?: ""
        showErrorPage(tab, "${route.info.title} is not supported yet",
            route.info.detail + leak)
        tab.displayUrl = route.shown
        updateChrome()
    }

    /**
     * materialize makes sure the tab has a WebView, and it is attached to the screen only when the
     * tab is active, so background loads stay off screen. The bar keeps the URL as given, while
     * the WebView gets its WebView-host form.
     */
    private fun loadInTab(tab: Tab, url: String) {
        tab.searchQuery = null
        tabManager.materialize(tab)
        if (tab === tabManager.activeTab) attachWebView(tab)
        tab.displayUrl = url
        // Handshake hosts are rewritten into the form the WebView loads; displayUrl keeps the
        // original.
        val wvUrl = classifier.toWebViewUrl(url)
        // Relays are armed before the page starts loading.
        tab.webView?.let { armRelays(it, wvUrl) }
        tab.webView?.loadUrl(wvUrl)
        updateChrome()
    }

    /**
     * Arm the page relays (WebSocket and HTTP) for an hns:// page load, or
     * disarm them for any other host. App tabs never arm relays.
     */
    fun armRelays(wv: WebView, webViewUrl: String) {
        // A URL with no parsable host returns without arming or disarming anything. For an hns
        // host that is not an app host, the relays are armed with both host forms: the WebView
        // host and the logical name from fromWebViewHost.
        val host = runCatching { Uri.parse(webViewUrl).host }.getOrNull() ?: return
        if (classifier.isHnsHost(host) && !AppTabs.isAppHost(host))
            PageRelay.arm(wv, host, classifier.fromWebViewHost(host), wsRelay, httpRelay)
        else
            PageRelay.disarm(wv)
    }

    fun navigateHns(tab: Tab, url: String) {
        // The URL is classified again to obtain its host and rest. Anything that is not a
        // Handshake route shows an error page and starts no lookup.
        val route = classifier.classify(url) as? Route.Hns ?: run {
            showErrorPage(tab, "Invalid Handshake URL", url); return
        }
        // route.host may carry an explicit :port; the resolver works on the bare name.
        val resolveName = route.host.substringBefore(':')

        tab.searchQuery = null
        tab.displayUrl = route.url
        tab.trust = TrustState(TrustLevel.RESOLVING, getString(R.string.trust_resolving))
        // Gateway context from the previous page is cleared before the lookup. Until
        // loadGatewayContent sets it again, onPageStarted will not treat a load as gateway
        // content.
        clearHnsContext(tab)
        updateChrome()
        refreshStrip()

        backgroundExecutor.execute {
            try {
                // Runs on the executor; every branch hops back to the UI thread before touching
                // the tab or any view. The route's rest is appended to any path the record
                // supplies.
                when (val res = engine.resolve(resolveName)) {
                    is Resolution.Ipfs -> {
                        // The record's path comes first, then the typed path: a record path /site
                        // and a typed /a give /site/a.
                        val gwUrl = engine.ipfsUrl(res.cid, res.path + route.rest)
                        val gw = engine.gateway()
                        runOnUiThread { loadGatewayContent(tab, route.url, gwUrl, res.cid, gw, true) }
                    }

                    is Resolution.Ipns -> {
                        val gwUrl = engine.ipnsUrl(res.key, res.path + route.rest)
                        val gw = engine.gateway()
                        runOnUiThread { loadGatewayContent(tab, route.url, gwUrl, res.key, gw, true) }
                    }

                    is Resolution.Arweave -> {
                        val gw = engine.arweaveGateway()
                        // Unlike the IPFS and IPNS cases, the Arweave URL uses only the typed
                        // path.
                        val gwUrl = engine.arweaveUrl(res.txid, route.rest)
                        runOnUiThread { loadGatewayContent(tab, route.url, gwUrl, res.txid, gw, true) }
                    }

                    is Resolution.Site -> runOnUiThread {
                        loadInTab(tab, "https://${route.host}${route.rest}")
                        // The address bar shows the hns:// address.
                        tab.displayUrl = route.url
                        updateChrome()
                    }

                    is Resolution.Unregistered -> runOnUiThread {
                        // The name was answered but has nothing to load, which is a different page
                        // from the unreachable case in the catch below.
                        showErrorPage(tab, "Unregistered name", "$resolveName has no address record and no content pointer on Handshake (via DoH).")
                    }

                    is Resolution.PointerConflict -> runOnUiThread {
                        showErrorPage(
                            tab,
                            "Two content pointers disagree",
                            res.reason + "\n\nNothing was fetched: a disagreement is never settled by preferring one record. The two records must agree."
                        )
                    }

                    is Resolution.UnsupportedPointer -> runOnUiThread {
                        // Title and detail come from Namespaces for the record's protocol; the
                        // optional leak note is added after a blank line.
                        val ns = Namespaces.forPointer(res.protocol)
                        showErrorPage(tab, ns.title + " is not supported yet",
                            ns.detail + (ns.leak?.let { "\n\n$it" } ?: ""))
                    }

                    is Resolution.Blocked -> runOnUiThread {
                        showErrorPage(
                            tab,
                            "Blocked address",
                            "$resolveName resolves to ${res.address}, which is not a public internet address. " +
                                "Refusing to connect (SSRF guard) — the record was found and says something " +
                                "this browser will not fetch."
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception from resolve means no answer was obtained. That is shown
                // separately from an unregistered name, with the exception message appended when
                // there is one.
                runOnUiThread {
                    showErrorPage(
                        tab,
                        "Name unreachable",
                        "$resolveName could not be resolved: no resolver answered the question. " +
                            "This is not the same as the name not existing — try again.\n${e.message ?: ""}"
                    )
                }
            }
        }
    }

    private fun loadGatewayContent(
        tab: Tab,
        hnsUrl: String,
        gatewayUrl: String,
        cid: String,
        gatewayHost: String,
        viaHns: Boolean = true
    ) {
        tab.hnsDisplay = hnsUrl
        tab.hnsGatewayPrefix = gatewayUrl.substringBefore('?')
        tab.hnsCid = cid
        tab.hnsGatewayHost = gatewayHost
        // viaHns later picks the trust state: true gives DoH trust, since the name was resolved
        // and the content came via a gateway, and false gives plain gateway trust.
        tab.gatewayViaHns = viaHns
        tabManager.materialize(tab)
        if (tab === tabManager.activeTab) attachWebView(tab)
        tab.displayUrl = hnsUrl
        tab.webView?.loadUrl(gatewayUrl)
        updateChrome()
    }

    /**
     * Resets every gateway field together; gatewayViaHns goes back to its default of true.
     */
    private fun clearHnsContext(tab: Tab) {
        tab.hnsDisplay = null; tab.hnsGatewayPrefix = null
        tab.hnsCid = null; tab.hnsGatewayHost = null; tab.gatewayViaHns = true
    }

    // ── Subresource interception: the HNS engine ────────────────────────────────

    /** Runs on WebView threads. */
    fun interceptRequest(tab: Tab, request: WebResourceRequest): WebResourceResponse? {
        // App tabs get the first chance to answer.
        Wildroot.appTabs.intercept(request)?.let { return it }
        // Engine errors are logged and treated like a null result. Returning null lets the WebView
        // load the request itself.
        val fetched = try {
            engine.fetch(request)
        } catch (e: Exception) {
            Log.w(TAG, "intercept failed: $e")
            null
        }
        if (fetched == null) return null

        // Security facts arrive on a WebView thread, so the trust update is posted to the UI
        // thread. A result without security data leaves the trust unchanged.
        fetched.security?.let { sec ->
            runOnUiThread { applyHnsSecurity(tab, sec) }
        }
        return fetched.response
    }

    /**
     * Maps the engine's verdict for a name site to a trust state: CA-validated TLS and TLSA-pinned
     * TLS are DoH levels, and cleartext HTTP is insecure. The chrome is refreshed only for the tab
     * on screen.
     */
    private fun applyHnsSecurity(tab: Tab, sec: HnsEngine.Security) {
        tab.trust = when (sec) {
            HnsEngine.Security.CA -> TrustState(TrustLevel.DOH, getString(R.string.trust_doh))
            HnsEngine.Security.TLSA ->
                TrustState(TrustLevel.DOH_TLSA, getString(R.string.trust_doh_tlsa))
            HnsEngine.Security.HTTP -> TrustState(TrustLevel.INSECURE, getString(R.string.trust_http) + " · name resolved via DoH")
        }
        if (tab === tabManager.activeTab) updateChrome()
    }

    // ── Search (in-tab) ──────────────────────────────────────────────────────────

    private fun openSearch(tab: Tab, rawQuery: String) {
        // A blank query opens the home page instead of an empty search.
        if (rawQuery.isBlank()) {
            showHomePage(tab); return
        }
        // parseBang splits the raw text into a query and a category, given the tab's current
        // category.
        val parsed = SearchCore.parseBang(rawQuery, tab.searchCat)
        tab.searchQuery = parsed.query
        // Retained past stepping into a result: the way back (reopenSearch).
        tab.lastSearchQuery = parsed.query
        tab.searchCat = parsed.cat
        // The address bar keeps the raw text, bang included, while the title uses the parsed
        // query.
        tab.displayUrl = rawQuery
        tab.title = "${parsed.query} — Search"
        tab.trust = TrustState(TrustLevel.SEARCH, getString(R.string.trust_search))
        clearHnsContext(tab)

        searchController.run(tab)
        // For a background tab only the search runs; its panel is shown when the tab is next
        // attached.
        if (tab === tabManager.activeTab) attachWebView(tab)
        updateChrome()
        refreshStrip()
    }

    /** Whether [tab] is the tab currently on screen. */
    fun isActiveTab(tab: Tab): Boolean = tab === tabManager.activeTab

    /** Open a clicked search result in the same tab. */
    fun openSearchResult(tab: Tab, url: String) {
        // Clearing searchQuery turns the tab back into a web tab. The retained lastSearchQuery and
        // the cached results are what reopenSearch uses later.
        tab.searchQuery = null
        // A fresh WebView, so that Back from the result falls through to reopenSearch.
        tab.webView?.let { onWebViewDestroying(it); it.destroy() }; tab.webView = null
        // Routes as navigate does, but without internal wildroot pages. A result that classifies
        // as a search does nothing in this branch.
        when (val route = classifier.classify(url)) {
            is Route.Load -> loadInTab(tab, route.url)
            is Route.Hns -> navigateHns(tab, route.url)
            is Route.Ipfs -> navigateIpfs(tab, route)
            is Route.Arweave -> navigateArweave(tab, route)
            is Route.Blocked -> showBlockedPage(tab, route)
            is Route.Search -> {}
        }
    }

    /**
     * Back out of a visited result to the tab's own search results, from cache.
     * False when there is nothing to reopen (no query, or no results).
     */
    private fun reopenSearch(tab: Tab): Boolean {
        // A remembered query and cached results are both required. If either is missing the method
        // returns false, and the back handler then backgrounds the app.
        val query = tab.lastSearchQuery ?: return false
        if (tab.searchResults.isEmpty()) return false
        tab.searchQuery = query
        tab.displayUrl = query
        tab.title = "$query — Search"
        tab.trust = TrustState(TrustLevel.SEARCH, getString(R.string.trust_search))
        if (tab === tabManager.activeTab) attachWebView(tab)
        searchController.render(tab) // cached results, no re-fetch
        updateChrome()
        refreshStrip()
        return true
    }

    // ── Controls ─────────────────────────────────────────────────────────────────

    private fun goBack() {
        // Back and Forward act only on WebView history and do nothing when there is none in that
        // direction.
        tabManager.activeTab?.webView?.takeIf { it.canGoBack() }?.goBack()
    }

    private fun goForward() {
        tabManager.activeTab?.webView?.takeIf { it.canGoForward() }?.goForward()
    }

    private fun reloadActive() {
        tabManager.activeTab?.webView?.reload()
    }

    /**
     * The new-tab page: the identity card once a name is claimed, otherwise a
     * claim prompt, or a plain claim link after "not now".
     */
    private fun homeHtml(): String {
        // An error reading the identity is treated as no identity, which shows the claim prompt or
        // the claim link.
        val id = try { Wildroot.identities.main() } catch (_: Exception) { null }
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        val notNow = prefs.getBoolean("identity.notNow", false)
        // The display name is the only value inserted from data, and it is HTML-escaped; the rest
        // of the markup is fixed.
        val card = when {
            id != null ->
                """<p class="id"><a href="wildroot://identity">${escapeHtml(id.displayName)}</a> · <a href="wildroot://social">Social</a> · <a href="wildroot://files">Files</a></p>"""
            notNow ->
                """<p class="id"><a href="wildroot://claim">Claim a name</a> · <a href="wildroot://files">Files</a></p>"""
            else ->
                """<a class="hero" href="wildroot://claim"><span class="mark">✦</span><strong>Claim your free name</strong><span>Your site, your mail, your social — no accounts to make.</span></a>"""
        }
        return """
        <!doctype html><html><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width,initial-scale=1">
        <title>New Tab</title><style>
          :root{color-scheme:light dark}
          body{font:16px/1.5 system-ui,sans-serif;display:flex;flex-direction:column;
               align-items:center;justify-content:center;height:90vh;margin:0}
          h1{font-weight:600;letter-spacing:0.04em}
          h1 span{color:#8a5cf6}
          p{color:#888;font-size:14px;max-width:26em;text-align:center;padding:0 16px}
          a{color:#8a5cf6;text-decoration:none;font-weight:600}
          .hero{display:flex;flex-direction:column;align-items:center;gap:6px;margin-top:22px;padding:18px 22px;
                border-radius:18px;background:rgba(138,92,246,.12);border:1px solid rgba(138,92,246,.25);
                color:inherit;font-weight:400;max-width:22em;text-align:center}
          .hero .mark{color:#8a5cf6;font-size:22px}
          .hero strong{font-size:17px;color:#8a5cf6}
          .hero span:last-child{font-size:13px;color:#888}
          .id{margin-top:18px;font-size:15px}
        </style></head><body>
        <h1>Wild<span>root</span></h1>
        <p>Type an address, a Handshake name (hns://14898) or search terms above.</p>
        $card
        </body></html>
    """.trimIndent()
    }

    /**
     * The page is loaded with a null base URL, and onPageStarted treats the resulting about:blank
     * as having no address. An empty displayUrl together with INTERNAL trust is the marker
     * onResume uses to render this page again.
     */
    fun showHomePage(tab: Tab) {
        tab.searchQuery = null
        tabManager.materialize(tab)
        if (tab === tabManager.activeTab) attachWebView(tab)
        tab.displayUrl = ""
        tab.title = getString(R.string.new_tab_title)
        tab.trust = TrustState(TrustLevel.INTERNAL, getString(R.string.trust_internal))
        tab.webView?.loadDataWithBaseURL(null, homeHtml(), "text/html", "utf-8", null)
        updateChrome()
        refreshStrip()
    }

    /**
     * Title and message are escaped, and white-space:pre-line turns the message's \n breaks into
     * line breaks. displayUrl is left as the caller set it, so the bar still shows the address
     * that failed.
     */
    fun showErrorPage(tab: Tab, title: String, message: String) {
        tabManager.materialize(tab)
        if (tab === tabManager.activeTab) attachWebView(tab)
        val html = """
            <!doctype html><html><head><meta charset="utf-8">
            <meta name="viewport" content="width=device-width,initial-scale=1">
            <style>:root{color-scheme:light dark}
            body{font:15px/1.6 system-ui,sans-serif;max-width:32em;margin:18vh auto 0;padding:0 20px}
            h2{font-weight:600}p{color:#888;white-space:pre-line}</style></head><body>
            <h2>${escapeHtml(title)}</h2><p>${escapeHtml(message)}</p></body></html>
        """.trimIndent()
        tab.webView?.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        tab.title = title
        tab.trust = TrustState(TrustLevel.INTERNAL, getString(R.string.trust_internal))
        updateChrome()
        refreshStrip()
    }

    /**
     * "&" is replaced first so the entities added afterwards are not escaped again. For example,
     * "a<b & c" becomes "a&lt;b &amp; c".
     */
    private fun escapeHtml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")

    // ── TabManager.Host ──────────────────────────────────────────────────────────

    override fun createWebView(tab: Tab): WebView {
        // JavaScript and DOM storage are on. File and content access, mixed content and
        // geolocation are off, and pinch zoom works without the on-screen zoom buttons.
        val wv = WebView(this)
        wv.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        )
        with(wv.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(false)
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }
        // Both clients are bound to this tab, so their callbacks report to the right Tab.
        wv.webViewClient = BrowserWebViewClient(this, tab)
        wv.webChromeClient = BrowserChromeClient(this, tab)
        // The apps bridge and the app-tab hooks are set up on every new WebView, and
        // onWebViewDestroying undoes both.
        appBridge.refresh(wv)
        Wildroot.appTabs.attach(wv)
        // Downloads are handed to the system DownloadManager.
        wv.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            onDownloadRequested(url, userAgent, contentDisposition, mimeType)
        }
        return wv
    }

    override fun attachWebView(tab: Tab) {
        // A search tab shows the native results panel and removes any WebView from the container.
        // If it has no cached results and none are loading, as after a session restore, the search
        // runs again.
        if (tab.isSearchTab()) {
            webContainer.removeAllViews()
            searchPanel.visibility = View.VISIBLE
            searchController.render(tab)
            if (tab.searchResults.isEmpty() && !tab.searchLoading) {
                searchController.run(tab)
            }
            return
        }
        searchPanel.visibility = View.GONE
        // A web tab that has not been materialized has no WebView and shows nothing until one
        // exists.
        val wv = tab.webView ?: return
        // When the WebView is already the only child, nothing changes, so it is not removed and
        // added again. Otherwise it leaves any previous parent first, since a view that has a
        // parent cannot be added elsewhere.
        if (wv.parent === webContainer && webContainer.childCount == 1) return
        (wv.parent as? ViewGroup)?.removeView(wv)
        webContainer.removeAllViews()
        webContainer.addView(wv)
    }

    /**
     * Removes the WebView only if it sits in the content container; the WebView itself is kept.
     */
    override fun detachWebView(tab: Tab) {
        val wv = tab.webView ?: return
        if (wv.parent === webContainer) webContainer.removeView(wv)
    }

    override fun onWebViewDestroying(wv: WebView) {
        // Detach the bridge, the app-tab hooks and relays before the WebView is destroyed.
        appBridge.detach(wv)
        Wildroot.appTabs.detach(wv)
        PageRelay.disarm(wv)
    }

    /**
     * Any change to the tab list redraws the strip and schedules a debounced session save.
     */
    override fun onTabsChanged() {
        refreshStrip()
        scheduleSessionSave()
    }

    override fun onActiveTabChanged(tab: Tab?) {
        // A web tab with nothing loaded yet shows the home page.
        if (tab != null && !tab.isSearchTab() && tab.webView != null
            && tab.url.isEmpty() && tab.webView?.url == null) {
            showHomePage(tab)
        }
        updateChrome()
        // The scroll is posted so it runs after layout has given the pill its position, and it
        // stops 40 px short of the pill's left edge.
        if (tab != null) tabStripScroll.post {
            pillViews[tab.id]?.let { tabStripScroll.smoothScrollTo(it.left - 40, 0) }
        }
    }

    // ── Page callbacks ───────────────────────────────────────────────────────────

    fun onPageStarted(tab: Tab, url: String) {
        // A home or error page (about:blank) has no address to restore or reload: it comes back as the home page.
        tab.url = if (url == "about:blank") "" else url
        // The favicon is cleared on every start so the previous page's icon does not stay on the
        // pill.
        tab.isLoading = true
        tab.favicon = null
        // about:blank carries no page and leaves the address bar alone.
        if (url != "about:blank") {
            // A load on the content gateway keeps showing the native address.
            val prefix = tab.hnsGatewayPrefix
            // Two URL forms count as gateway content: anything under the stored prefix, and any
            // URL that contains the lowercased CID followed by .ipfs., a host form that begins
            // with the CID.
            if (prefix != null &&
                (url.startsWith(prefix) || (tab.hnsCid?.let { url.contains("${it.lowercase()}.ipfs.") } == true))) {
                tab.displayUrl = tab.hnsDisplay ?: url
                tab.trust = if (tab.gatewayViaHns)
                    TrustState(TrustLevel.DOH, getString(R.string.trust_doh) +
                        "\nContent via ${tab.hnsGatewayHost} gateway\nCID: ${tab.hnsCid}")
                else
                    TrustState(TrustLevel.GATEWAY, getString(R.string.trust_gateway) +
                        "\nContent via ${tab.hnsGatewayHost} gateway\nID: ${tab.hnsCid}")
            } else {
                // A load that left the gateway loses the gateway context.
                if (prefix != null) clearHnsContext(tab)
                // Other pages get a logical address and a trust guess made from the URL alone; the
                // engine may replace that trust once one of its requests is intercepted.
                tab.displayUrl = displayUrlFor(tab, url)
                tab.trust = provisionalTrust(url)
            }
        }
        if (tab === tabManager.activeTab) updateChrome()
        refreshStrip()
    }

    fun onPageFinished(tab: Tab, url: String) {
        // Progress is forced to 100 so the bars hide even if the last progress event was below
        // 100.
        tab.isLoading = false
        tab.progress = 100
        // Session restore: re-apply the saved scroll offset once the page has
        // had a moment to lay out.
        if (tab.pendingScrollY > 0) {
            val y = tab.pendingScrollY
            tab.pendingScrollY = 0
            // pendingScrollY is reset before scheduling, so the offset is applied only once. The
            // lambda reads tab.webView again because the tab may hold a different WebView, or
            // none, when it runs 150 ms later.
            tab.webView?.postDelayed({ tab.webView?.scrollTo(0, y) }, 150)
        }
        if (tab === tabManager.activeTab) updateChrome()
        refreshStrip()
        scheduleSessionSave()
        // App discovery looks at every loaded http(s) page.
        tab.webView?.let { wv ->
            if (url.startsWith("http")) appDiscovery.onPageLoaded(wv, url)
        }
    }

    /** Re-derive every live WebView's bridge surface from current state. */
    private fun refreshAppBridges() {
        // Skipped while the activity is finishing or destroyed. Each WebView is refreshed inside
        // its own try, so one failure does not stop the rest.
        if (isFinishing || isDestroyed) return
        tabManager.tabs.forEach { t ->
            val wv = t.webView ?: return@forEach
            try {
                appBridge.refresh(wv)
            } catch (e: Exception) {
                Log.w(TAG, "bridge refresh failed: $e")
            }
        }
    }

    /** Manage installed apps: revoke granted names, check for updates, uninstall. */
    private fun showApps() {
        // A read error shows a toast and opens no dialog.
        val apps = try { Wildroot.apps.list() } catch (e: Exception) {
            Toast.makeText(this, "Installed apps could not be read: ${e.message}", Toast.LENGTH_LONG).show()
            return
        }
        if (apps.isEmpty()) {
            Toast.makeText(this, getString(R.string.apps_none), Toast.LENGTH_LONG).show(); return
        }
        // Each label has three lines: name and id, then version and grants, then capabilities. An
        // empty version reads v?, and an app with no grants reads no names granted.
        val labels = apps.map { app ->
            val grants = if (app.grants.isEmpty()) "no names granted"
                         else "acts as ${app.grants.joinToString(", ")}"
            val caps = app.capabilities.joinToString(", ")
            "${app.manifest.appName} (${app.id})\n  v${app.manifest.version.ifEmpty { "?" }} · $grants\n  may: $caps"
        }
        // which indexes apps, whose order is the same as that of labels.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.apps_title))
            .setItems(labels.toTypedArray()) { _, which -> showAppActions(apps[which]) }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * Builds one Revoke entry per granted name, followed by the update check and uninstall; the
     * dialog index selects a pair and runs its action. Revoke and uninstall re-apply the bridge to
     * every live WebView so each page's bridge reflects the change.
     */
    private fun showAppActions(app: AppStore.Record) {
        val actions = buildList<Pair<String, () -> Unit>> {
            app.grants.forEach { name ->
                add("Revoke $name" to {
                    Wildroot.apps.revoke(app.id, name)
                    refreshAppBridges()
                    Toast.makeText(this@MainActivity, "$name revoked from ${app.manifest.appName}", Toast.LENGTH_SHORT).show()
                })
            }
            add("Check for updates" to {
                // The update check is given the active tab's WebView, which may be null.
                appDiscovery.checkUpdates(app.id, tabManager.activeTab?.webView)
                Toast.makeText(this@MainActivity, "Checking ${app.manifest.appName}…", Toast.LENGTH_SHORT).show()
            })
            add("Uninstall" to {
                Wildroot.apps.uninstall(app.id)
                refreshAppBridges()
                Toast.makeText(this@MainActivity,
                    "${app.manifest.appName} uninstalled — its records on your names are untouched",
                    Toast.LENGTH_LONG).show()
            })
        }
        AlertDialog.Builder(this)
            .setTitle(app.manifest.appName)
            .setItems(actions.map { it.first }.toTypedArray()) { _, i -> actions[i].second() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Load errors are only logged. The tab keeps its state and no error page is shown.
     */
    fun onPageError(tab: Tab, url: String, description: String) {
        Log.w(TAG, "page error on $url: $description")
    }

    /**
     * The top bar shows only for the active tab, and only for values from 1 to 99 while loading;
     * the tab's own pill bar is updated for every tab.
     */
    fun onProgress(tab: Tab, progress: Int) {
        tab.progress = progress
        if (tab === tabManager.activeTab) {
            progressBar.progress = progress
            progressBar.visibility = if (progress in 1..99 && tab.isLoading) View.VISIBLE else View.INVISIBLE
        }
        updatePillProgress(tab)
    }

    /**
     * Search tabs keep their query title, while web pages set the title they report.
     */
    fun onTitle(tab: Tab, title: String) { if (!tab.isSearchTab()) tab.title = title; refreshStrip() }
    fun onFavicon(tab: Tab, icon: Bitmap?) { tab.favicon = icon; refreshStrip() }
    fun onNavHistoryChanged(tab: Tab) { if (tab === tabManager.activeTab) updateChrome() }

    /** Trust state for a page from its URL alone, before the engine reports. */
    private fun provisionalTrust(url: String): TrustState {
        // App hosts are checked first, so they read as internal even over https. An https
        // Handshake host starts as DoH, other https as secure and http as insecure; any other
        // scheme gets NONE.
        val uri = Uri.parse(url)
        if (AppTabs.isAppHost(uri.host)) {
            return TrustState(TrustLevel.INTERNAL,
                getString(R.string.trust_internal) +
                 " · built into this browser; content from the network's own servers")
        }
        val isHnsHost = classifier.isHnsHost(uri.host)
        return when {
            uri.scheme == "https" && isHnsHost -> TrustState(TrustLevel.DOH, getString(R.string.trust_doh))
            uri.scheme == "https" -> TrustState(TrustLevel.SECURE, getString(R.string.trust_https))
            uri.scheme == "http" -> TrustState(TrustLevel.INSECURE, getString(R.string.trust_http))
            else -> TrustState.NONE
        }
    }

    /** App-tab URLs and Handshake WebView hosts are shown in their logical form (hns://…). */
    private fun displayUrlFor(tab: Tab, url: String): String {
        val uri = Uri.parse(url)
        if (AppTabs.isAppHost(uri.host)) return AppTabs.displayUrl(url)
        val host = uri.host ?: return url
        if (uri.scheme != "https" && uri.scheme != "http") return url
        if (!classifier.isHnsHost(host)) return url
        val logical = classifier.fromWebViewHost(host)
        val port = if (uri.port != -1) ":${uri.port}" else ""
        val path = (uri.encodedPath ?: "/") + (uri.encodedQuery?.let { "?$it" } ?: "")
        return "hns://$logical$port$path"
    }

    // ── Chrome updates ───────────────────────────────────────────────────────────

    fun updateChrome() {
        // Does nothing when there is no active tab. With no history, the back button dims to 35%
        // instead of being disabled.
        val tab = tabManager.activeTab ?: return
        // Never overwrite the address bar while the user is typing in it.
        if (!urlInput.hasFocus()) {
            urlInput.setText(tab.displayUrl)
        }
        btnBack.alpha = if (tab.webView?.canGoBack() == true) 1f else 0.35f
        progressBar.visibility = if (tab.isLoading && tab.progress in 1..99) View.VISIBLE else View.INVISIBLE
        progressBar.progress = tab.progress
        applyTrustIcon(tab.trust)
    }

    /**
     * Search and internal pages share the plain lock and muted tint with secure HTTPS. The DoH and
     * gateway levels use the amber tint and plain HTTP the danger tint.
     */
    private fun applyTrustIcon(trust: TrustState) {
        val (icon, tint) = when (trust.level) {
            TrustLevel.SECURE, TrustLevel.INTERNAL, TrustLevel.SEARCH ->
                R.drawable.ic_lock to R.color.chrome_muted
            TrustLevel.DOH ->
                R.drawable.ic_unlock to R.color.trust_amber
            TrustLevel.DOH_TLSA ->
                R.drawable.ic_lock_tlsa to R.color.trust_amber
            TrustLevel.GATEWAY ->
                R.drawable.ic_globe to R.color.trust_amber
            TrustLevel.INSECURE ->
                R.drawable.ic_unlock to R.color.trust_danger
            TrustLevel.RESOLVING ->
                R.drawable.ic_handshake to R.color.chrome_muted
            TrustLevel.NONE ->
                R.drawable.ic_globe to R.color.chrome_muted
        }
        trustIcon.setImageResource(icon)
        trustIcon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, tint))
    }

    /**
     * Shown as a borderless sheet at the bottom of the screen: a title and body text per trust
     * level, the address, and an optional detail block.
     */
    private fun showTrustSheet() {
        val tab = tabManager.activeTab ?: return
        val trust = tab.trust
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_trust, null)
        dialog.setContentView(view)

        // INTERNAL and NONE share the internal title and body.
        val (title, body) = when (trust.level) {
            TrustLevel.SECURE -> getString(R.string.trust_https) to R.string.trust_sheet_secure_body
            TrustLevel.DOH -> getString(R.string.trust_doh) to R.string.trust_sheet_doh_body
            TrustLevel.DOH_TLSA -> getString(R.string.trust_doh_tlsa) to R.string.trust_sheet_tlsa_body
            TrustLevel.GATEWAY -> getString(R.string.trust_gateway) to R.string.trust_sheet_gateway_body
            TrustLevel.INSECURE -> getString(R.string.trust_http) to R.string.trust_sheet_http_body
            TrustLevel.SEARCH -> getString(R.string.trust_search) to R.string.trust_sheet_search_body
            TrustLevel.INTERNAL, TrustLevel.NONE ->
                getString(R.string.trust_internal) to R.string.trust_sheet_internal_body
            TrustLevel.RESOLVING -> getString(R.string.trust_resolving) to R.string.trust_sheet_resolving_body
        }
        // Uses the same icon and tint per level as applyTrustIcon; a level that is added or
        // changed has to be changed in both tables.
        val (icon, tint) = when (trust.level) {
            TrustLevel.SECURE -> R.drawable.ic_lock to R.color.chrome_muted
            TrustLevel.DOH -> R.drawable.ic_unlock to R.color.trust_amber
            TrustLevel.DOH_TLSA -> R.drawable.ic_lock_tlsa to R.color.trust_amber
            TrustLevel.GATEWAY -> R.drawable.ic_globe to R.color.trust_amber
            TrustLevel.INSECURE -> R.drawable.ic_unlock to R.color.trust_danger
            TrustLevel.SEARCH -> R.drawable.ic_lock to R.color.chrome_muted
            TrustLevel.INTERNAL -> R.drawable.ic_lock to R.color.chrome_muted
            TrustLevel.NONE -> R.drawable.ic_globe to R.color.chrome_muted
            TrustLevel.RESOLVING -> R.drawable.ic_handshake to R.color.chrome_muted
        }
        view.findViewById<ImageView>(R.id.sheet_icon).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this@MainActivity, tint))
        }
        view.findViewById<TextView>(R.id.sheet_title).text = title
        view.findViewById<TextView>(R.id.sheet_host).text = tab.displayUrl
        // The trust path for name/gateway pages; otherwise the state's own detail
        // when it adds something to the title.
        val pathDetail = trustPathFor(tab, trust)
            ?: trust.detail.takeIf { it.isNotBlank() && it != title }
        // The detail block is hidden when there is neither a trust path nor a detail that differs
        // from the title.
        view.findViewById<TextView>(R.id.sheet_detail).apply {
            if (pathDetail != null) {
                text = pathDetail
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }
        view.findViewById<TextView>(R.id.sheet_body).text = getString(body)
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            setBackgroundDrawable(ColorDrawable(0))
        }
        dialog.show()
    }

    /**
     * Trust-path breakdown for a page reached by Handshake name or via a
     * gateway. Facts come from the engine's cached resolution; the TLS kind
     * comes from the page's live trust state. Null for other pages.
     */
    private fun trustPathFor(tab: Tab, trust: TrustState): String? {
        val onName = tab.displayUrl.startsWith("hns://")
        val onGateway = trust.level == TrustLevel.GATEWAY
        if (!onName && !onGateway) return null
        val name = if (onName) {
            tab.displayUrl.removePrefix("hns://").substringBefore('/').substringBefore(':')
        } else null
        // The resolver that answered for this name.
        val hostSource = name?.let { engine.hostSource[it.lowercase(Locale.ROOT).removeSuffix(".")] }
        // cachedResolution gets the name as shown, while the hostSource lookup above uses a
        // lowercased key without a trailing dot, so NAME. and name find the same source.
        val cached = name?.let { engine.cachedResolution(it) }
        // A gateway page has no TLS kind of its own, so the kind is null whenever a gateway host
        // is set; otherwise it follows the live trust level.
        val tlsKind = when {
            tab.hnsGatewayHost != null -> null
            trust.level == TrustLevel.DOH_TLSA -> TrustPath.Tls.TLSA_PINNED
            trust.level == TrustLevel.DOH -> TrustPath.Tls.CA
            trust.level == TrustLevel.INSECURE -> TrustPath.Tls.CLEARTEXT
            else -> null
        }
        // The arguments are positional and must keep the constructor's order. dnslink is read only
        // for IPFS and IPNS resolutions, and car only for IPFS.
        val facts = TrustPath.HnsFacts(
            hostSource?.host,
            hostSource?.oblivious == true,
            tlsKind,
            tab.hnsGatewayHost,
            tab.hnsCid,
            onName,
            cached?.op,
            when (cached) {
                is HnsResolver.Resolution.Ipfs -> cached.dnslink
                is HnsResolver.Resolution.Ipns -> cached.dnslink
                else -> false
            },
            (cached as? HnsResolver.Resolution.Ipfs)?.car,
        )
        val steps = TrustPath.steps(facts)
        // The relay note is added only for name pages served directly, not through a gateway.
        val wsLine = if (onName && name != null && tab.hnsGatewayHost == null)
            "\n\nWebSockets from this page are relayed inside the app to wss://" +
                "${classifier.fromWebViewHost(name)} over the same DANE-pinned TLS " +
                "as the page itself (browser/docs/WEBSOCKETS.md); a socket to any " +
                "other host is not touched. The page's own-host writes — a fetch " +
                "or XMLHttpRequest with a body, such as a sign-in POST — are " +
                "relayed the same way to https://${classifier.fromWebViewHost(name)}; " +
                "reads are fetched by the interceptor directly."
        else ""
        // The summary line comes first, then the rendered steps, then the optional relay note.
        return "${TrustPath.summary(steps)}\n\n${TrustPath.render(steps)}$wsLine"
    }

    // ── Overflow menu ────────────────────────────────────────────────────────────

    private fun showMenu() {
        // Item ids are not in display order: the order argument sets each item's position, and the
        // click handler matches on the id. tab is captured when the menu opens.
        val popup = PopupMenu(this, btnMenu)
        val tab = tabManager.activeTab
        popup.menu.add(0, 1, 0, getString(R.string.new_tab))
        popup.menu.add(0, 2, 1, "Forward")
        popup.menu.add(0, 3, 2, "Share page")
        popup.menu.add(0, 4, 3, "Copy link")
        popup.menu.add(0, 7, 4, identityMenuLabel())
        popup.menu.add(0, 8, 5, getString(R.string.menu_files))
        popup.menu.add(0, 10, 6, getString(R.string.menu_social))
        popup.menu.add(0, 9, 7, getString(R.string.apps_title))
        popup.menu.add(0, 5, 8, "Downloads")
        popup.menu.add(0, 6, 9, "About")
        popup.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                1 -> { showHomePage(tabManager.newTab(select = true)); true }
                2 -> { goForward(); true }
                3 -> { sharePage(tab); true }
                4 -> { copyLink(tab); true }
                5 -> { showDownloads(); true }
                6 -> { showAbout(); true }
                7 -> { openIdentity(); true }
                8 -> { openFiles(); true }
                9 -> { showApps(); true }
                10 -> { startActivity(Intent(this, SocialActivity::class.java)); true }
                else -> false
            }
        }
        popup.show()
    }

    /** Menu label: the identity's name once claimed, else the plain "Identity". */
    private fun identityMenuLabel(): String =
        try { Wildroot.identities.main()?.displayName } catch (_: Exception) { null }
            ?: getString(R.string.menu_identity)

    /** Open Identity; [start]="pick" goes straight to claiming a name. */
    fun openIdentity(start: String? = null) {
        startActivity(Intent(this, IdentityActivity::class.java).apply {
            if (start != null) putExtra("start", start)
        })
    }

    fun openFiles() = startActivity(Intent(this, FilesActivity::class.java))

    /**
     * Open an internal wildroot://<page>. Returns true when [page] names a
     * known internal page and it was handled, false otherwise so the caller
     * falls through to normal resolution.
     */
    fun openInternal(page: String?): Boolean {
        // Matching ignores case; a null or unknown name returns false.
        val p = page?.lowercase(Locale.ROOT) ?: return false
        return when (p) {
            "social" -> {
                startActivity(Intent(this, SocialActivity::class.java)); true
            }
            "identity" -> { openIdentity(); true }
            "files" -> { openFiles(); true }
            "welcome" -> { openIdentity(); true }
            "claim" -> { openIdentity(start = "pick"); true }
            "bluesky", "mastodon", "nostr" -> {
                // Social networks open as app tabs in the browser.
                Wildroot.socialConnector.connect(p) {}
                // The network's entry page loads in the active tab, or in a new tab if there is
                // none.
                val tab = tabManager.activeTab ?: tabManager.newTab(select = true)
                loadInTab(tab, AppTabs.entryUrl(p))
                true
            }
            else -> false
        }
    }

    /**
     * Unlike showHomePage, this only reloads the HTML and leaves the title, trust and chrome as
     * they are.
     */
    override fun onResume() {
        super.onResume()
        // Re-render the home page in place, so it reflects an identity claimed
        // meanwhile. Loaded pages stay untouched.
        tabManager.activeTab?.let { t ->
            if (t.displayUrl.isEmpty() && t.trust.level == TrustLevel.INTERNAL
                && t.webView != null && !t.isSearchTab()
            ) t.webView?.loadDataWithBaseURL(null, homeHtml(), "text/html", "utf-8", null)
        }
    }

    private fun sharePage(tab: Tab?) {
        val url = tab?.displayUrl?.takeIf { it.isNotBlank() } ?: return
        startActivity(
            Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url)
                .putExtra(Intent.EXTRA_SUBJECT, tab.title)
                .let { Intent.createChooser(it, null) }
        )
    }

    /**
     * Uses the same address as sharePage; a toast confirms the copy.
     */
    private fun copyLink(tab: Tab?) {
        val url = tab?.displayUrl?.takeIf { it.isNotBlank() } ?: return
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("URL", url))
        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }

    /**
     * Enqueue an http(s) download with the system DownloadManager, which owns
     * the transfer and the progress notification.
     */
    fun onDownloadRequested(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?) {
        // Schemes other than http and https, for example data: or blob: URLs, are dropped without
        // any message.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        try {
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file name is guessed from the URL, Content-Disposition and MIME type. It is
                // used both as the notification title and as the file name in the public Downloads
                // folder.
                val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
                setTitle(filename)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                userAgent?.let { addRequestHeader("User-Agent", it) }
                // Carry the page's cookies so downloads behind a login work.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                mimetype?.let { setMimeType(it) }
            }
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            Toast.makeText(this, "Downloading…", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any failure to build or enqueue the request is only logged, and no toast is shown.
            Log.w(TAG, "download failed: $e")
        }
    }

    /** Browse downloads (name, status, open) from the DownloadManager's own list. */
    private fun showDownloads() {
        val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        val rows = mutableListOf<Row>()
        try {
            // Walks the DownloadManager's list but keeps at most 50 rows, in cursor order.
            dm.query(DownloadManager.Query()).use { cur ->
                val idIdx = cur.getColumnIndex(DownloadManager.COLUMN_ID)
                val titleIdx = cur.getColumnIndex(DownloadManager.COLUMN_TITLE)
                val statusIdx = cur.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val sizeIdx = cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                while (cur.moveToNext() && rows.size < 50) {
                    val status = cur.getInt(statusIdx)
                    val done = status == DownloadManager.STATUS_SUCCESSFUL
                    // Any status other than the four listed reads failed. Sizes are whole KB by
                    // integer division: 1,536,000 bytes reads 1500KB.
                    val state = when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> "done · ${cur.getLong(sizeIdx) / 1024}KB"
                        DownloadManager.STATUS_RUNNING -> "downloading…"
                        DownloadManager.STATUS_PAUSED -> "paused"
                        DownloadManager.STATUS_PENDING -> "pending"
                        else -> "failed"
                    }
                    // A missing title reads download.
                    rows += Row(cur.getLong(idIdx), "${cur.getString(titleIdx) ?: "download"}  ($state)", done)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "downloads query failed: $e")
        }
        // A failed query leaves the list empty and ends at the same toast as having no downloads.
        if (rows.isEmpty()) {
            Toast.makeText(this, "No downloads yet", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Downloads")
            .setItems(rows.map { it.label }.toTypedArray()) { _, i ->
                val r = rows[i]
                // Only finished downloads open; tapping any other row only closes the dialog.
                if (r.done) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW).apply {
                            // The URI comes from the DownloadManager, and read permission is
                            // granted to the app that opens it; when no app matches, a toast is
                            // shown.
                            data = dm.getUriForDownloadedFile(r.id)
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        })
                    } catch (_: Exception) {
                        Toast.makeText(this, "No app can open this file", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Close", null)
            .show()
    }

    private fun showAbout() {
        // A failed package lookup shows ? as the version.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: Exception) {
            "?"
        }
        val message = """
            Wildroot for Android $version

            A Handshake browser with honest trust states, your own name, and your files.

            Names: Handshake names are resolved through oblivious DNS-over-HTTPS (resolver.example via third-party relays, plain DoH fallback). That trusts the resolver's word — amber states, never a chain lock. Sites with a TLSA 3-1-1 record get their certificate pinned to it (DANE-EE), still amber: the record itself has no chain proof on this device. Names under a HIP-5 registry on Optimism are read from the chain over public RPC (RPC trusted, not proven).

            Identity: a name you claim here is held by a key that lives only on this phone, sealed by the Android Keystore. Save a key file to keep it; the same file restores it on the desktop browser.

            Files: your storage account at storage.example is your name — uploads are signed by its key, get a content ID, and can be published at the name.

            Next: an on-device SPV light client (hnsd) to earn the chain lock, and a local DANE proxy for desktop-parity TLS.

            Free software (AGPL-3.0).
            Source and downloads: https://project.example/download
        """.trimIndent()
        // Selectable, auto-linked text inside a scroll container.
        val tv = TextView(this).apply {
            text = message
            setTextIsSelectable(true)
            autoLinkMask = Linkify.WEB_URLS
            textSize = 14f
            setPadding(dp(20), dp(16), dp(20), dp(8))
            movementMethod = LinkMovementMethod.getInstance()
        }
        // Links are added explicitly, and LinkMovementMethod makes them clickable inside the
        // selectable text.
        Linkify.addLinks(tv, Linkify.WEB_URLS)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.app_name))
            .setView(ScrollView(this).apply { addView(tv) })
            .setPositiveButton("Close", null)
            .show()
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(20) is 55 and dp(8) is 22.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    // ── Tab strip rendering ──────────────────────────────────────────────────────

    private fun refreshStrip() {
        // Every pill is rebuilt from scratch on each call, so the pill views and their listeners
        // match the current tabs and active tab.
        pillViews.clear()
        // Keep the + button (last child) in place.
        while (tabStrip.childCount > 1) tabStrip.removeViewAt(0)
        val inflater = LayoutInflater.from(this)
        tabManager.tabs.forEachIndexed { index, tab ->
            val pill = inflater.inflate(R.layout.tab_pill, tabStrip, false)
            bindPill(pill, tab)
            // Adding at index keeps the pills in tab order, ahead of the + button.
            tabStrip.addView(pill, index)
            pillViews[tab.id] = pill
        }
    }

    private fun bindPill(pill: View, tab: Tab) {
        val isActive = tab === tabManager.activeTab
        pill.setBackgroundResource(if (isActive) R.drawable.bg_tab_active else R.drawable.bg_tab)
        // Sleeping tabs are drawn at 45% opacity.
        pill.alpha = if (tab.sleeping) 0.45f else 1f

        val favicon = pill.findViewById<ImageView>(R.id.tab_favicon)
        when {
            // Favicons render untinted; the chrome glyphs keep the muted tint.
            tab.favicon != null -> { favicon.imageTintList = null; favicon.setImageBitmap(tab.favicon) }
            tab.displayUrl.startsWith("hns://") -> {
                favicon.setImageResource(R.drawable.ic_handshake)
                favicon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.chrome_muted))
            }
            tab.isSearchTab() -> {
                favicon.setImageResource(R.drawable.ic_lock)
                favicon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.chrome_muted))
            }
            else -> {
                favicon.setImageResource(R.drawable.ic_globe)
                favicon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.chrome_muted))
            }
        }

        val title = pill.findViewById<TextView>(R.id.tab_title)
        // The title falls back to the address and then to the new-tab label; pinned tabs get a pin
        // prefix.
        title.text = when {
            tab.title.isNotBlank() -> tab.title
            tab.displayUrl.isNotBlank() -> tab.displayUrl
            else -> getString(R.string.new_tab_title)
        }
        if (tab.pinned) title.text = "📌 ${title.text}"

        // Accent underline on the active pill once its page is not loading.
        pill.findViewById<View>(R.id.tab_underline)
            .visibility = if (!isActive || tab.isLoading) View.GONE else View.VISIBLE

        updatePillProgressView(pill, tab)

        // Close, select and the long-press menu all act on this tab directly.
        pill.findViewById<ImageButton>(R.id.tab_close).setOnClickListener {
            tabManager.close(tab)
        }
        pill.setOnClickListener { tabManager.select(tab) }
        pill.setOnLongClickListener {
            showTabContextMenu(it, tab)
            true
        }
    }

    private fun showTabContextMenu(anchor: View, tab: Tab) {
        val popup = PopupMenu(this, anchor)
        popup.menu.add(0, 1, 0, "Close")
        popup.menu.add(0, 2, 1, "Close others")
        popup.menu.add(0, 3, 2, "Reload")
        popup.menu.add(0, 4, 3, if (tab.pinned) "Unpin" else "Pin")
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> { tabManager.close(tab); true }
                2 -> { tabManager.closeOthers(tab); true }
                // A tab with no WebView is selected first. If it still has none afterwards, reload
                // does nothing.
                3 -> {
                    if (tab.webView == null) tabManager.select(tab)
                    tab.webView?.reload()
                    true
                }
                // Toggles the flag and redraws the strip so the pin prefix appears or disappears.
                4 -> { tab.pinned = !tab.pinned; refreshStrip(); true }
                else -> false
            }
        }
        popup.show()
    }

    private fun updatePillProgress(tab: Tab) {
        pillViews[tab.id]?.let { updatePillProgressView(it, tab) }
    }

    private fun updatePillProgressView(pill: View, tab: Tab) {
        val bar = pill.findViewById<View>(R.id.tab_loading)
        // The bar scales from its left edge, so progress 40 draws it at 40% width. It hides at 0,
        // at 100 and whenever the tab is not loading.
        if (tab.isLoading && tab.progress in 1..99) {
            bar.visibility = View.VISIBLE
            bar.pivotX = 0f
            bar.scaleX = tab.progress / 100f
        } else {
            bar.visibility = View.GONE
        }
    }

    // ── Assets + keyboard ────────────────────────────────────────────────────────

    private fun loadIcannTlds(): Set<String> =
        assets.open("icann_tlds.txt").bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() }.toHashSet()
        }

    /**
     * SHOW_IMPLICIT is a request that the input method may decline.
     */
    private fun showKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(urlInput, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(urlInput.windowToken, 0)
    }

    override fun onDestroy() {
        // A save posted after onPause would run on destroyed tabs and a shut-down executor: save now.
        sessionHandler.removeCallbacks(sessionSaveRunnable)
        // The final save reads the WebViews, so it must come before destroyAll. The queued write
        // still runs, because shutdown stops new tasks but lets submitted ones finish.
        saveSessionNow()
        tabManager.destroyAll()
        // Both relays hold open sockets; close them with the activity.
        try { wsRelay.close() } catch (_: Exception) {}
        try { httpRelay.close() } catch (_: Exception) {}
        backgroundExecutor.shutdown()
        super.onDestroy()
    }
}
