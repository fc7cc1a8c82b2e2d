/*
 * Shows one card per social network, each with a status line, a progress bar and an open button,
 * all redrawn from Wildroot.socialConnector. onCreate builds the cards into views, registers for
 * session changes, draws once and asks the connector to connect every network. While the activity
 * is resumed, tick redraws each second until every card's network is ready. Pressing open either
 * launches MainActivity on the network's entry URL at once, or stores the kind in
 * connector.wantOpen and launches it when a later session change finds that network ready.
 */
package one.hns.browser.social

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import one.hns.browser.MainActivity
import one.hns.browser.R
import one.hns.browser.Wildroot
import one.hns.browser.core.social.Sessions

/**
 * Lists the three social networks, what is in them, and — for each — whether this app can
 * reach it yet. A claimed name is required before any of them can be opened.
 */
class SocialActivity : AppCompatActivity() {
    /**
     * Keyed by kind; these keys are the only kinds that render draws and tick waits on.
     */
    private val views = HashMap<String, View>()
    private lateinit var cards: LinearLayout
    /**
     * Bound to the main looper, so tick always runs on the UI thread.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** Redraw every second while any network is not ready yet, and stop once all are. */
    private val tick = object : Runnable {
        override fun run() {
            render()
            // Once all are ready the loop ends and does not restart until onResume posts it again.
            if (views.keys.all { Wildroot.socialConnector.isReady(it) }) return
            ui.postDelayed(this, 1000)
        }
    }

    /**
     * Moved onto the UI thread because onSessionsChanged redraws views and may start an activity.
     */
    private val sessionListener = Sessions.Listener { _, _ ->
        runOnUiThread { onSessionsChanged() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.menu_social)
        cards = findViewById(R.id.social_cards)

        findViewById<TextView>(R.id.social_intro).text = getString(R.string.social_intro)

        val inflater = LayoutInflater.from(this)
        listOf(
            Triple("bluesky", "Bluesky", getString(R.string.social_bluesky_hint)),
            Triple("mastodon", "Mastodon", getString(R.string.social_mastodon_hint)),
            Triple("nostr", "Nostr", getString(R.string.social_nostr_hint)),
        ).forEach { (kind, name, blurb) ->
            val card = inflater.inflate(R.layout.item_social, cards, false)
            card.findViewById<TextView>(R.id.social_name).text = name
            card.findViewById<TextView>(R.id.social_hint).text = blurb
            val open = card.findViewById<Button>(R.id.social_open)
            open.text = getString(R.string.social_open, name)
            open.setOnClickListener { this.open(kind) }
            cards.addView(card)
            views[kind] = card
        }

        // Registered before the first connect so no session change is missed; onDestroy removes
        // it.
        Sessions.addListener(sessionListener)
        render()
        Wildroot.socialConnector.connectAll { runOnUiThread { render() } }
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * Removing first keeps repeated resumes from running two tick loops side by side.
     */
    override fun onResume() { super.onResume(); ui.removeCallbacks(tick); ui.post(tick) }
    override fun onPause() { ui.removeCallbacks(tick); super.onPause() }

    override fun onDestroy() {
        Sessions.removeListener(sessionListener)
        super.onDestroy()
    }

    /**
     * Any kind other than the first two falls through to Nostr.
     */
    private fun name(kind: String): String = when (kind) {
        "bluesky" -> "Bluesky"; "mastodon" -> "Mastodon"; else -> "Nostr"
    }

    private fun render() {
        val connector = Wildroot.socialConnector
        // A failing lookup counts as having no identity, and an unclaimed identity is treated the
        // same, so every card is disabled.
        val main = try { Wildroot.identities.main() } catch (_: Exception) { null }
        val named = main?.takeIf { it.claimed }
        views.forEach { (kind, card) ->
            val status = card.findViewById<TextView>(R.id.social_status)
            val open = card.findViewById<Button>(R.id.social_open)
            val bar = card.findViewById<ProgressBar>(R.id.social_progress)

            if (named == null) {
                status.text = getString(R.string.social_status_noname)
                open.isEnabled = false
                bar.isVisible = false
                return@forEach
            }
            when (val s = connector.status(kind)) {
                is SocialConnector.Status.Ready -> {
                    status.text =
                        if (kind == "nostr") getString(R.string.social_status_nostr, s.who)
                        else getString(R.string.social_status_ready, s.who)
                    bar.isVisible = false
                    open.text = getString(R.string.social_open, name(kind))
                    open.isEnabled = true
                }
                SocialConnector.Status.Pending, SocialConnector.Status.Connecting -> {
                    // For example, a held value below SLOW_SECONDS shows the making text with the
                    // usual wait; once held reaches SLOW_SECONDS it switches to the slow text.
                    val held = connector.waitingSeconds(kind)
                    status.text =
                        if (held < SocialConnector.SLOW_SECONDS) getString(R.string.social_status_making, name(kind),
                            held, SocialConnector.USUAL_SECONDS)
                        else getString(R.string.social_status_slow, name(kind), held)
                    bar.isVisible = true
                    // The button is disabled while its own open request is still waiting.
                    val asking = connector.wantOpen == kind
                    // Only the card named by wantOpen shows the countdown; other pending cards
                    // stay clickable and can take over the request.
                    open.text =
                        if (asking) getString(R.string.social_open_waiting, held)
                        else getString(R.string.social_open, name(kind))
                    open.isEnabled = !asking
                }
                SocialConnector.Status.Stale -> {
                    status.text = getString(R.string.social_status_stale)
                    bar.isVisible = true
                    open.isEnabled = false
                }
                is SocialConnector.Status.Unreachable -> {
                    status.text = getString(R.string.social_status_unreachable, s.message)
                    bar.isVisible = false
                    // Pressing retry goes through open, which starts a fresh connect for this
                    // kind.
                    open.text = getString(R.string.social_retry)
                    open.isEnabled = true
                }
                SocialConnector.Status.NoName -> {
                    status.text = getString(R.string.social_status_noname)
                    bar.isVisible = false
                    open.isEnabled = false
                }
            }
        }
    }

    private fun onSessionsChanged() {
        render()
        // A network that became ready while an open was pending is opened, once, and forgotten.
        val wantOpen = Wildroot.socialConnector.wantOpen
        if (wantOpen != null && Wildroot.socialConnector.isReady(wantOpen)) {
            // Cleared before opening, so a later session change cannot open a second tab for the
            // same request.
            Wildroot.socialConnector.wantOpen = null
            openTab(wantOpen)
        }
    }

    private fun open(kind: String) {
        val connector = Wildroot.socialConnector
        // Nostr, or an already-ready network, opens right away while connecting in the background.
        if (kind == "nostr" || connector.isReady(kind)) {
            connector.connect(kind) { runOnUiThread { render() } }
            openTab(kind)
            return
        }
        // Otherwise remember the request and open the tab once the session arrives.
        connector.wantOpen = kind
        // This callback goes through onSessionsChanged rather than render, so that readiness can
        // trigger the pending open.
        connector.connect(kind) { runOnUiThread { onSessionsChanged() } }
        // Redraws at once so the asking card switches to its waiting state.
        render()
    }

    private fun openTab(kind: String) {
        startActivity(Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(AppTabs.entryUrl(kind))
        })
    }
}
