/*
 * Runs the name screen as four panels in one layout, switching the visible one through show().
 * Typing a label runs the local rules at once and schedules the registry check in checker; seq
 * drops answers for older text, and only the pair a check called free reaches checked for claim().
 * Claims, imports, exports and syncs go through task(), which runs work on a single-thread
 * executor, posts the result back and counts jobs for the busy indicator. A key-file save opens a
 * document picker and keeps the name in pendingExport, saved with the instance state, until
 * onActivityResult writes the file.
 */
package one.hns.browser.identity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import one.hns.browser.MainActivity
import one.hns.browser.R
import one.hns.browser.Wildroot
import one.hns.browser.core.crypto.Nip19
import one.hns.browser.core.identity.ClaimFlow
import one.hns.browser.core.identity.CredentialSync
import one.hns.browser.core.identity.IdentityFile
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.identity.NameRules
import one.hns.browser.core.identity.RegistryClient
import one.hns.browser.core.identity.ServiceCredential
import one.hns.browser.social.SocialActivity

/**
 * The names on this phone: claim one with a live availability check, bring in a key
 * (pasted or from a file), see what a claim brings, and manage each name held here
 * (backup, delegation, npub, main, site, removal, service logins).
 *
 * Store writes and signed registry calls run one after another on [bg]; the unsigned
 * availability checks run on [net] so they never wait behind a sync. Results land on
 * the main thread.
 *
 * Extra `start`: `"pick"` opens the claim panel even when names are held.
 */
class IdentityActivity : AppCompatActivity() {

    /**
     * Read from Wildroot on each use, so this screen shares the instances built by Wildroot.init.
     */
    private val store get() = Wildroot.identities
    private val registry get() = Wildroot.registry
    /**
     * Lazy, so neither helper is built before its first use.
     */
    private val flow by lazy { ClaimFlow(store, registry) }
    private val sync by lazy { CredentialSync(store, registry) }

    /**
     * One thread each: tasks on bg run strictly in submission order, and tasks on net queue only
     * behind other availability checks.
     */
    private val bg: ExecutorService = Executors.newSingleThreadExecutor()
    private val net: ExecutorService = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences("settings", MODE_PRIVATE) }

    /**
     * Tasks started whose results have not been delivered; busy() shows the indicator while this
     * is above zero.
     */
    private var jobs = 0
    /**
     * Layout id of the visible panel, 0 until the first show(); background results use it to
     * redraw the list only when the list is showing.
     */
    private var panel = 0
    private var tlds: List<String> = emptyList()
    /**
     * Set while the TLD list request is out, so a second showPick() does not send another.
     */
    private var tldsLoading = false
    /**
     * Set when fetching the TLD list failed, cleared by setTlds; while set, an empty label shows
     * the offline note.
     */
    private var offline = false
    /** Bumped on every edit, so an answer for an older label is dropped. */
    private var seq = 0
    /** The TLD of the last check, so a spinner callback for the same TLD does not re-check. */
    private var lastTld: String? = null
    /** Label and TLD the registry last called free; only these can be claimed. */
    private var checked: Pair<String, String>? = null
    /** Name and delegation flag of the key file being saved. */
    private var pendingExport: Pair<String, Boolean>? = null

    private lateinit var labelInput: EditText
    private lateinit var tldSpinner: Spinner
    private lateinit var tldSuffix: TextView
    private lateinit var availability: TextView
    private lateinit var availIcon: View
    private lateinit var btnClaim: Button
    private lateinit var importInput: EditText
    private lateinit var importStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_identity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.id_screen_title)
        // Once seen, MainActivity no longer opens this screen by itself on start.
        prefs.edit().putBoolean("identity.seen", true).apply()
        // The picker can return to a recreated activity; the name and flag come back from the
        // saved state, so onActivityResult still knows what to write.
        savedInstanceState?.getString("export")?.let { pendingExport = it to savedInstanceState.getBoolean("delegation") }

        labelInput = findViewById(R.id.label_input)
        tldSpinner = findViewById(R.id.tld_spinner)
        tldSuffix = findViewById(R.id.tld_suffix)
        availability = findViewById(R.id.availability)
        availIcon = findViewById(R.id.availability_icon)
        btnClaim = findViewById(R.id.btn_claim)
        importInput = findViewById(R.id.import_input)
        importStatus = findViewById(R.id.import_status)

        labelInput.doAfterTextChanged { onLabel() }
        tldSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Setting the adapter or the selection also fires this callback; comparing with
                // lastTld keeps those calls from cancelling a check already in flight or done.
                if (tld() != lastTld) onLabel()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        btnClaim.setOnClickListener { claim() }
        click(R.id.btn_have_key) { showImport() }
        click(R.id.btn_not_now) {
            // Records the dismissal; the screen closes without claiming anything.
            prefs.edit().putBoolean("identity.notNow", true).apply()
            toast(getString(R.string.id_not_now_note))
            finish()
        }
        click(R.id.btn_what) {
            val what = findViewById<View>(R.id.what_panel)
            what.visibility = if (what.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        click(R.id.btn_import) { importText(importInput.text.toString()) }
        click(R.id.btn_import_file) {
            startActivityForResult(
                Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQ_IMPORT,
            )
        }
        // With no names held there is no list to return to, so back leads to the claim panel.
        click(R.id.btn_import_back) { if (held().isEmpty()) showPick() else showList() }
        click(R.id.btn_claim_another) { showPick() }
        click(R.id.btn_import_another) { showImport() }

        // An unreadable store stops the screen here, before any panel or background task starts;
        // both dialog paths close the activity.
        val ids = try {
            store.identities()
        } catch (e: Exception) {
            AlertDialog.Builder(this)
                .setTitle(R.string.id_unreadable_title)
                .setMessage(getString(R.string.id_unreadable_body, e.message ?: e.toString()))
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
            return
        }
        if (intent.getStringExtra("start") == "pick" || ids.isEmpty()) showPick() else showList()

        // Nothing else finishes interrupted claims, learns the registry's view of each name or
        // fetches the service logins (the mail login only ever comes from here).
        task(bg, {
            // When healInterrupted returns a non-empty result, the social side is told, as after a
            // fresh claim.
            if (flow.healInterrupted().isNotEmpty()) Wildroot.socialCore.onClaimed()
            flow.refresh()
            // All of this is one task, so an exception stops the remaining syncs; the callback
            // ignores the result and only redraws the list if it is showing.
            for (id in store.identities().filter { it.claimed }) sync.syncAll(id)
        }) { if (panel == R.id.panel_list) showList() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pendingExport?.let { outState.putString("export", it.first); outState.putBoolean("delegation", it.second) }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // Drops a debounced check that has not run yet. shutdown() lets queued work finish, but
        // task() skips their callbacks once the activity is destroyed.
        ui.removeCallbacks(checker)
        bg.shutdown()
        net.shutdown()
        super.onDestroy()
    }

    // ── Panels ───────────────────────────────────────────────────────────────

    private fun show(which: Int) {
        panel = which
        // Every panel in PANELS is hidden except the one asked for.
        for (p in PANELS) findViewById<View>(p).visibility = if (p == which) View.VISIBLE else View.GONE
    }

    private fun showPick() {
        show(R.id.panel_pick)
        // The TLD list is fetched only while still empty, so a failed fetch is retried on the next
        // visit; onLabel then redraws the status for any label already typed.
        if (tlds.isEmpty()) loadTlds()
        onLabel()
    }

    private fun showImport() {
        show(R.id.panel_import)
        importStatus.text = ""
    }

    // ── Pick and claim ───────────────────────────────────────────────────────

    private fun loadTlds() {
        if (tldsLoading) return
        tldsLoading = true
        task(net, { registry.available() }) { r ->
            tldsLoading = false
            // Failure marks the screen offline; the note replaces the status only when no label is
            // typed, so a rule message stays visible.
            r.onSuccess { setTlds(it.tlds, it.defaultTld) }.onFailure {
                offline = true
                if (label().isEmpty()) availability.setText(R.string.id_registry_offline)
            }
        }
    }

    private fun setTlds(list: List<String>, default: String?) {
        // ClaimFlow builds "label.tld" itself, so the TLD is kept without a dot.
        tlds = list.map { it.removePrefix(".") }
        offline = false
        // Example: [".a"] shows the fixed suffix ".a"; [".a", ".b"] shows the spinner instead; an
        // empty list hides both.
        tldSuffix.text = tlds.singleOrNull()?.let { ".$it" }
        tldSuffix.visibility = if (tlds.size == 1) View.VISIBLE else View.GONE
        tldSpinner.visibility = if (tlds.size > 1) View.VISIBLE else View.GONE
        if (tlds.size > 1) {
            tldSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, tlds.map { ".$it" })
                .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
            // indexOf gives -1 when the default is null or missing from the list, which
            // coerceAtLeast turns into the first entry.
            tldSpinner.setSelection(tlds.indexOf(default?.removePrefix(".")).coerceAtLeast(0))
        }
    }

    /**
     * Trimmed and lowercased, so " Foo " is checked and claimed as "foo".
     */
    private fun label() = labelInput.text.toString().trim().lowercase()

    /**
     * Null while no TLD list is known; with one TLD the spinner is hidden and its position is
     * ignored.
     */
    private fun tld(): String? = if (tlds.size > 1) tlds.getOrNull(tldSpinner.selectedItemPosition) else tlds.firstOrNull()

    /** The local rules answer at once; the registry is asked once typing pauses. */
    private fun onLabel() {
        // Every edit cancels the pending check, bumps seq and clears checked, so the claim button
        // stays off until a fresh answer arrives for exactly this label and TLD.
        ui.removeCallbacks(checker)
        seq++
        checked = null
        lastTld = tld()
        btnClaim.isEnabled = false
        availIcon.visibility = View.GONE
        val label = label()
        val problem = NameRules.labelProblem(label)
        // An empty label or a rule failure never reaches the registry; only a label the local
        // rules accept is checked.
        when {
            label.isEmpty() -> availability.text = if (offline) getString(R.string.id_registry_offline) else ""
            problem != null -> availability.text = problem
            else -> {
                availability.setText(R.string.id_avail_typing)
                // A 400 ms debounce: each keystroke removes and reposts checker, so only the last
                // pause sends a request.
                ui.postDelayed(checker, 400)
            }
        }
    }

    /**
     * Takes label, TLD and seq when it fires; any edit before the answer returns makes that answer
     * stale.
     */
    private val checker = Runnable {
        val label = label()
        val tld = tld()
        val s = seq
        availability.setText(R.string.id_checking)
        task(net, { registry.available(label, tld) }) { r ->
            if (s != seq) return@task
            val a = r.getOrElse {
                availability.text = getString(R.string.id_check_failed, it.message ?: it.toString())
                return@task
            }
            // The registry's TLD wins over the one asked for and goes into lastTld, so a spinner
            // callback for it does not start another check.
            val t = a.tld ?: tld
            lastTld = t
            // With the list still unknown (offline at start), the answer brings it.
            if (tlds.isEmpty() && a.tlds.isNotEmpty()) setTlds(a.tlds, t)
            // Without an fqdn in the answer, the name is shown as label.tld.
            val fqdn = a.fqdn ?: "$label.$t"
            // Only an explicit true with a known TLD enables claiming; null counts as taken.
            if (a.available == true && t != null) {
                checked = label to t
                availIcon.visibility = View.VISIBLE
                availability.text = getString(R.string.id_available, fqdn)
                btnClaim.isEnabled = true
            } else {
                availability.text = getString(R.string.id_taken, fqdn) + (a.reason?.let { " · $it" } ?: "")
            }
        }
    }

    private fun claim() {
        // Returns quietly unless the last check called this label free; the button is disabled
        // until then anyway.
        val (label, tld) = checked ?: return
        btnClaim.isEnabled = false
        btnClaim.setText(R.string.id_claiming)
        task(bg, { flow.claim(label, tld) }) { r ->
            btnClaim.setText(R.string.id_claim)
            // An exception from the claim is shown like a refusal, inline in the status line.
            when (val o = r.getOrElse { ClaimFlow.Outcome.Refused(null, it.message ?: it.toString()) }) {
                is ClaimFlow.Outcome.Claimed -> {
                    claimed(o.identity)
                    showDone(o.identity, o.info)
                }
                is ClaimFlow.Outcome.Refused -> {
                    availIcon.visibility = View.GONE
                    availability.text = o.message
                    // The button comes back so the same checked pair can be tried again.
                    btnClaim.isEnabled = true
                }
                // The key and receipt are saved; the next heal, or a second claim of the name,
                // sends them again.
                is ClaimFlow.Outcome.Unreachable -> {
                    // Cleared so the button cannot resend this claim; both dialog paths lead to
                    // the list.
                    checked = null
                    AlertDialog.Builder(this)
                        .setTitle(R.string.id_unreachable_title)
                        .setMessage(getString(R.string.id_unreachable_body, o.message))
                        .setPositiveButton(android.R.string.ok) { _, _ -> showList() }
                        .setOnCancelListener { showList() }
                        .show()
                }
            }
        }
    }

    /** After a claim or an import: the social connects restart and the service logins are fetched. */
    private fun claimed(id: IdentityStore.Identity) {
        // Runs on the main thread first; the sync then queues on bg behind any store write still
        // pending there.
        Wildroot.socialCore.onClaimed()
        task(bg, { sync.syncAll(id) }) { if (panel == R.id.panel_list) showList() }
    }

    // ── Import ───────────────────────────────────────────────────────────────

    private fun importText(text: String) {
        importStatus.setText(R.string.id_importing)
        task(bg, {
            // Parse and import both throw on a bad file or key; the message lands in importStatus.
            val id = IdentityFile.import(IdentityFile.parse(text), store, registry)
            flow.refresh()
            // The row is read again after refresh so the done panel shows the stored result; the
            // imported value serves when no row is found.
            store.get(id.name) ?: id
        }) { r ->
            r.onSuccess {
                toast(getString(R.string.id_imported, it.displayName))
                importInput.setText("")
                claimed(it)
                showDone(it, null)
            }.onFailure { importStatus.text = it.message ?: it.toString() }
        }
    }

    // ── Done ─────────────────────────────────────────────────────────────────

    private fun showDone(id: IdentityStore.Identity, info: RegistryClient.NameInfo?) {
        show(R.id.panel_done)
        findViewById<TextView>(R.id.done_name).text = id.displayName
        val rows = findViewById<LinearLayout>(R.id.done_rows)
        // Rows are rebuilt on every show, so a second claim does not stack rows.
        rows.removeAllViews()
        fun row(s: String) = text(s, 15f, R.color.chrome_fg).apply { setPadding(0, dp(6), 0, dp(6)) }.also(rows::addView)
        row(getString(R.string.id_done_row_site, publicUrl(id))).setTextIsSelectable(true)
        (info?.mailAddress ?: id.mailAddress ?: id.addresses?.email)
            ?.let { row(getString(R.string.id_done_row_mail, it)).setTextIsSelectable(true) }
        // A name without a nostr key yet shows the pending text instead of an npub.
        val npub = id.keys["nostr"]?.let { Nip19.encodeNpub(ClaimFlow.hex(it.publicKey)) }
        row(npub?.let { getString(R.string.id_done_row_social, it) } ?: getString(R.string.id_done_social_pending))
        row(getString(R.string.id_done_backup)).apply {
            setTextColor(ContextCompat.getColor(context, R.color.chrome_accent))
            // Tapping the backup row saves a plain key file, not a delegation.
            setOnClickListener { startExport(id, false) }
        }
        // Listeners are set again on each show so they act on the identity shown now.
        click(R.id.btn_done_browse) { openSite(id) }
        click(R.id.btn_done_social) {
            startActivity(Intent(this, SocialActivity::class.java))
            finish()
        }
    }

    // ── List ─────────────────────────────────────────────────────────────────

    private fun showList() {
        show(R.id.panel_list)
        val box = findViewById<LinearLayout>(R.id.names_container)
        box.removeAllViews()
        // If the main name cannot be read, no row gets the badge.
        val main = runCatching { store.main() }.getOrNull()?.name
        for (id in held()) box.addView(item(id, id.name == main, box))
    }

    private fun item(id: IdentityStore.Identity, isMain: Boolean, parent: ViewGroup): View {
        val v = layoutInflater.inflate(R.layout.item_identity, parent, false)
        v.findViewById<TextView>(R.id.id_name).text = id.displayName
        v.findViewById<View>(R.id.id_main_badge).visibility = if (isMain) View.VISIBLE else View.GONE
        // An unclaimed name shows as unclaimed whatever its stored state; any state not listed
        // gets the unknown label.
        v.findViewById<TextView>(R.id.id_state).setText(
            if (!id.claimed) R.string.id_state_unclaimed else when (id.state) {
                "bound" -> R.string.id_state_bound
                "issued" -> R.string.id_state_issued
                "imported" -> R.string.id_state_imported
                "unsigned" -> R.string.id_state_unsigned
                else -> R.string.id_state_unknown
            },
        )
        v.findViewById<TextView>(R.id.id_public).text = publicUrl(id)
        val mail = id.mailAddress ?: id.addresses?.email
        v.findViewById<TextView>(R.id.id_email).apply {
            text = mail
            visibility = if (mail == null) View.GONE else View.VISIBLE
        }
        // Only the service kinds: the same map also holds session tokens.
        val services = v.findViewById<LinearLayout>(R.id.id_services)
        if (id.claimed) for (kind in ServiceCredential.KINDS) service(services, kind, id.credentials[kind])
        v.findViewById<View>(R.id.id_menu).setOnClickListener { menu(it, id, isMain) }
        return v
    }

    private fun service(box: LinearLayout, kind: String, c: ServiceCredential?) {
        // Any kind other than mail and Bluesky gets the fediverse labels.
        val (name, howto) = when (kind) {
            ServiceCredential.MAIL -> R.string.svc_mail to R.string.svc_mail_howto
            ServiceCredential.BLUESKY -> R.string.svc_bluesky to R.string.svc_bluesky_howto
            else -> R.string.svc_fediverse to R.string.svc_fediverse_howto
        }
        val status = when (c?.status) {
            "ready" -> getString(R.string.svc_ready)
            "pending" -> getString(R.string.svc_pending)
            "stale" -> getString(R.string.svc_stale)
            "error" -> getString(R.string.svc_error, c.note ?: "")
            else -> getString(R.string.svc_none)
        }
        box.addView(text("${getString(name)} · $status", 14f, R.color.chrome_fg).apply {
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(8), 0, 0)
        })
        // Anything not ready, including no credential at all, shows the how-to text instead of
        // fields.
        if (c?.status != "ready") {
            box.addView(text(getString(howto), 13f, R.color.chrome_muted))
            return
        }
        // Empty values get no row; each shown value has its own copy button.
        for ((k, value) in c.fields) {
            if (value.isEmpty()) continue
            val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
            val shown = if (k in SECRETS) "••••••••" else value
            row.addView(text("$k: $shown", 13f, R.color.chrome_muted), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(Button(this, null, android.R.attr.borderlessButtonStyle).apply {
                setText(R.string.svc_copy)
                isAllCaps = false
                setOnClickListener { copy(k, value) }
            })
            box.addView(row)
        }
    }

    private fun menu(anchor: View, id: IdentityStore.Identity, isMain: Boolean) {
        val pm = PopupMenu(this, anchor)
        // Item ids are the string resource ids themselves, so the click handler matches on them;
        // the set-main item is left out for the current main name.
        for (s in MENU) if (!(isMain && s == R.string.id_menu_main)) pm.menu.add(0, s, 0, s)
        pm.setOnMenuItemClickListener {
            when (it.itemId) {
                R.string.id_menu_backup -> startExport(id, false)
                R.string.id_menu_delegate ->
                    confirm(getString(R.string.id_delegate_body, id.displayName), R.string.id_delegate_go) { startExport(id, true) }
                R.string.id_menu_copy_npub ->
                    copy("npub", Nip19.encodeNpub(ClaimFlow.hex(id.keys["nostr"]?.publicKey ?: id.publicKey)))
                // Runs on bg behind any pending write; the list is redrawn whether or not it
                // succeeded.
                R.string.id_menu_main -> task(bg, { store.setMain(id.name) }) { r -> r.onFailure(::fail); showList() }
                R.string.id_menu_open_site -> openSite(id)
                R.string.id_menu_remove ->
                    confirm(getString(R.string.id_remove_body, id.displayName), R.string.id_remove_go) {
                        // On bg, so it cannot interleave with a sync writing the same row.
                        task(bg, { store.remove(id.name) }) { r ->
                            r.onFailure(::fail)
                            // Removing the last name returns to the claim panel.
                            if (held().isEmpty()) showPick() else showList()
                        }
                    }
            }
            true
        }
        pm.show()
    }

    // ── Key files ────────────────────────────────────────────────────────────

    private fun startExport(id: IdentityStore.Identity, delegation: Boolean) {
        // Kept across the picker, which may return to a new activity instance; onActivityResult
        // consumes it.
        pendingExport = id.name to delegation
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, id.name + (if (delegation) ".delegation" else "") + ".json"),
            REQ_EXPORT,
        )
    }

    @Deprecated("startActivityForResult: no androidx.activity result API in deps")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Null on cancel or when no document came back.
        val uri = data?.data?.takeIf { resultCode == RESULT_OK }
        when (requestCode) {
            REQ_IMPORT -> if (uri != null) {
                showImport()
                // Read on bg; a null stream throws there and shows as the import status.
                task(bg, { contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) } }) { r ->
                    r.onSuccess { importInput.setText(it); importText(it) }
                        .onFailure { importStatus.text = it.message ?: it.toString() }
                }
            }
            REQ_EXPORT -> {
                // Cleared before the cancel check, so a cancelled save leaves nothing pending.
                val (name, delegation) = pendingExport ?: return
                pendingExport = null
                if (uri == null) return
                task(bg, {
                    // Read fresh at write time, so a name removed meanwhile fails with the name as
                    // the message.
                    val id = store.get(name) ?: throw IllegalStateException(name)
                    contentResolver.openOutputStream(uri)!!.use { it.write(IdentityFile.export(id, delegation).toByteArray()) }
                    id
                }) { r -> r.onSuccess { toast(getString(R.string.id_saved, it.displayName)) }.onFailure(::fail) }
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Runs [work] on [on]; [done] gets the result on the main thread unless the screen is gone. */
    private fun <T> task(on: ExecutorService, work: () -> T, done: (Result<T>) -> Unit) {
        // Counted before queueing and uncounted on the main thread even after the screen is gone;
        // only done is skipped then.
        busy(1)
        on.execute {
            val r = runCatching(work)
            runOnUiThread {
                busy(-1)
                if (!isDestroyed) done(r)
            }
        }
    }

    private fun busy(d: Int) {
        jobs += d
        findViewById<View>(R.id.busy).visibility = if (jobs > 0) View.VISIBLE else View.GONE
    }

    /**
     * An unreadable store reads as no names here.
     */
    private fun held(): List<IdentityStore.Identity> = runCatching { store.identities() }.getOrDefault(emptyList())

    /**
     * Without a stored public URL, the address is built from the name.
     */
    private fun publicUrl(id: IdentityStore.Identity) = id.addresses?.publicUrl ?: "https://" + NameRules.publicHost(id.name)

    private fun openSite(id: IdentityStore.Identity) {
        startActivity(Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(publicUrl(id))))
    }

    private fun confirm(message: String, go: Int, action: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(go) { _, _ -> action() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun copy(label: String, value: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, value))
    }

    private fun click(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    private fun text(s: String, size: Float, color: Int) = TextView(this).apply {
        text = s
        textSize = size
        setTextColor(ContextCompat.getColor(context, color))
    }

    /**
     * Example: at density 2.0, dp(6) is 12 pixels; fractions are truncated.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    private fun fail(e: Throwable) = toast(e.message ?: e.toString())

    companion object {
        private const val REQ_IMPORT = 1
        private const val REQ_EXPORT = 2
        // Every panel show() toggles; a panel missing here would never be hidden.
        private val PANELS = intArrayOf(R.id.panel_pick, R.id.panel_import, R.id.panel_done, R.id.panel_list)
        // Menu order; each id is both the item's id and its title.
        private val MENU = intArrayOf(
            R.string.id_menu_backup, R.string.id_menu_delegate, R.string.id_menu_copy_npub,
            R.string.id_menu_main, R.string.id_menu_open_site, R.string.id_menu_remove,
        )
        /** Shown masked; the copy button still copies the value. */
        private val SECRETS = setOf("password", "token", "clientSecret")
    }
}
