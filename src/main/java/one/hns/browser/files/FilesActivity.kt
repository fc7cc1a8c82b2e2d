/*
 * Shows the storage account of the claimed main identity: a usage header, a list of pins with
 * badges for the names that point at them, file and folder uploads, and publishing or deleting a
 * pin. onCreate must find a claimed main identity before it sets `identity` and `client`; if there
 * is none it returns early, and no listener or load that would use them is set up. All network and
 * provider work goes through the single-thread executor `bg`, and results come back through
 * runOnUiThread. load() fills `view` and `publishedAt`, and renderList and the adapter read both.
 * Uploads, publish and delete each call load() when they finish, so the list refreshes.
 */
package one.hns.browser.files

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import one.hns.browser.MainActivity
import one.hns.browser.R
import one.hns.browser.Wildroot
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.storage.AccountView
import one.hns.browser.core.storage.ByteProvider
import one.hns.browser.core.storage.PinView
import one.hns.browser.core.storage.PinthisClient
import one.hns.browser.core.storage.PinthisException
import one.hns.browser.identity.IdentityActivity

/**
 * The storage dashboard: account usage, pinned files, uploads of files and
 * folders, and publishing a pin under a claimed name.
 *
 * Everything that touches the network runs on a background executor and lands
 * its result back on the main thread.
 */
class FilesActivity : AppCompatActivity() {

    /**
     * Both are set only after onCreate has confirmed a claimed main identity; every other method
     * assumes that path ran.
     */
    private lateinit var identity: IdentityStore.Identity
    private lateinit var client: PinthisClient

    /**
     * With one worker thread, loads, uploads, publishes and deletes run strictly in the order they
     * were submitted and never overlap, so a load queued after an upload sees that upload.
     */
    private val bg: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var list: ListView
    private lateinit var empty: TextView
    private lateinit var status: TextView
    private lateinit var progress: ProgressBar

    /**
     * The most recent AccountView. It is null until the first load succeeds, and choosePublishName
     * treats null as an unknown plan.
     */
    private var view: AccountView? = null

    /** cid -> name(s) it is published under, for the row badge. */
    private var publishedAt: Map<String, List<String>> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_files)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.files_title)

        list = findViewById(R.id.files_list)
        empty = findViewById(R.id.files_empty)
        status = findViewById(R.id.files_status)
        progress = findViewById(R.id.files_progress)

        // Any exception while reading the main identity counts the same as having none, so the
        // user gets the claim dialog instead of a crash. An unclaimed main identity also counts as
        // none.
        val main = try {
            Wildroot.identities.main()?.takeIf { it.claimed }
        } catch (e: Exception) {
            null
        }
        if (main == null) {
            // Without a claimed name there is nothing to show here; offer to claim one.
            AlertDialog.Builder(this)
                .setTitle(R.string.files_need_name_title)
                .setMessage(R.string.files_need_name_body)
                .setPositiveButton(R.string.files_claim_now) { _, _ ->
                    startActivity(
                        Intent(this, IdentityActivity::class.java)
                            .putExtra("start", "pick"),
                    )
                    // The activity finishes after starting the claim flow, so coming back does not
                    // land on a screen that has no client.
                    finish()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
            // The method returns before `identity`, `client` and the button listeners are set, so
            // nothing that needs them can run.
            return
        }
        identity = main
        // Every account read, upload and delete in this activity goes through this client, which
        // is bound to the main identity.
        client = Wildroot.pinthisFor(identity)

        findViewById<Button>(R.id.btn_upload).setOnClickListener { pickFiles() }
        findViewById<Button>(R.id.btn_upload_folder).setOnClickListener { pickFolder() }
        findViewById<TextView>(R.id.files_account).text = identity.displayName

        // The loading text stays until load either clears it with its `keep` value or replaces it
        // with an error.
        setStatus(getString(R.string.files_loading))
        load()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        bg.shutdown()
        super.onDestroy()
    }

    // ── Loading ────────────────────────────────────────────────────────────

    /** Reloads the account's view; [keep] stays on the status line after it (a failed upload's message). */
    private fun load(keep: String? = null) {
        bg.execute {
            // If reading the account fails, only the status line changes. The list, the header and
            // the badges keep whatever they last showed.
            val view = try {
                client.me()
            } catch (e: Exception) {
                Log.w(TAG, "me failed: $e")
                runOnUiThread { setStatus(describe(e)) }
                return@execute
            }

            // The list is drawn right away with the previous badges and drawn again once the names
            // are read, so it does not wait on the per-name lookups.
            runOnUiThread {
                this.view = view
                setStatus(keep)
                renderHeader(view)
                renderList(view)
            }

            // Which claimed names currently point at which cids. A failed read
            // only means a missing badge.
            val at = HashMap<String, MutableList<String>>()
            // Each claimed identity gets its own records lookup, one after another on this worker
            // thread. Each lookup can fail without affecting the others.
            for (identity in Wildroot.identities.identities().filter { it.claimed }) {
                try {
                    val record = Wildroot.publishFor(identity).records(identity.name)
                    // A name whose record holds no IPFS pointer adds no badge.
                    val cid = record.ipfsPointer() ?: continue
                    // For example, if two names both point at cid X, the map holds X -> [first
                    // name, second name].
                    at.getOrPut(cid) { mutableListOf() }.add(identity.displayName)
                } catch (e: Exception) {
                    // A name we cannot read is simply not badged.
                }
            }
            // Names the account itself reports for its pins.
            for (nameView in view.names) {
                // Names the account reports without a cid are skipped. The rest are appended to
                // the same map, with no check against the names the first loop added.
                val cid = nameView.cid ?: continue
                at.getOrPut(cid) { mutableListOf() }.add(nameView.name)
            }

            // The badge map is replaced as a whole. The re-render uses the view stored in the
            // first UI post.
            runOnUiThread {
                publishedAt = at
                this.view?.let { renderList(it) }
            }
        }
    }

    private fun renderHeader(v: AccountView) {
        val account = v.account
        val plan = account?.plan
        findViewById<TextView>(R.id.files_plan).text =
            getString(R.string.files_plan_line, plan?.title ?: "—", identity.displayName)

        // Any missing figure counts as zero bytes.
        val stored = account?.storage?.usedBytes ?: 0L
        val quota = plan?.storageBytes ?: 0L
        val served = account?.`public`?.servedThisMonth ?: 0L
        val allowance = plan?.publicBytesPerMonth ?: 0L

        val bar = findViewById<ProgressBar>(R.id.files_usage)
        // The bar is in tenths of a percent out of 1000. For example, 250 MiB used of a 1 GiB
        // quota gives 262144000*1000/1073741824 = 244, which is 24.4%. A zero quota shows an empty
        // bar, and usage over the quota is clamped to 1000.
        bar.progress = if (quota > 0) ((stored * 1000) / quota).toInt().coerceIn(0, 1000) else 0
        findViewById<TextView>(R.id.files_usage_text).text =
            getString(R.string.files_usage, human(stored), human(quota), human(served), human(allowance))

        val note = findViewById<TextView>(R.id.files_note)
        // The note appears only when a plan is known and it forbids public pins. An unknown plan
        // hides it.
        if (plan != null && !plan.publicPins) {
            note.text = getString(R.string.files_no_public_pins)
            note.visibility = View.VISIBLE
        } else {
            note.visibility = View.GONE
        }
    }

    private fun renderList(v: AccountView) {
        // Pins are sorted newest first by comparing the `since` strings as text, which matches
        // time order only for fixed-width timestamps. A null `since` becomes an empty string, so
        // those pins sort last.
        val pins = v.pins.sortedByDescending { it.since.orEmpty() }
        val total = pins.sumOf { it.size }
        findViewById<TextView>(R.id.files_count).text =
            getString(R.string.files_count, pins.size, human(total))

        empty.visibility = if (pins.isEmpty()) View.VISIBLE else View.GONE
        empty.text = getString(R.string.files_empty)
        // A new adapter is built on every call. The click listener captures the same sorted list,
        // so position i opens the pin shown in row i.
        list.adapter = PinAdapter(pins)
        list.setOnItemClickListener { _, _, i, _ -> open(pins[i]) }
    }

    // ── Row actions ────────────────────────────────────────────────────────

    private fun showPinMenu(anchor: View, p: PinView) {
        val menu = PopupMenu(this, anchor)
        // The second number is the item id that the `when` below dispatches on, and the last
        // number sets the display order.
        menu.menu.add(0, 1, 0, getString(R.string.files_menu_open))
        menu.menu.add(0, 2, 1, getString(R.string.files_menu_share))
        menu.menu.add(0, 3, 2, getString(R.string.files_menu_copy_cid))
        menu.menu.add(0, 4, 3, getString(R.string.files_menu_publish))
        menu.menu.add(0, 5, 4, getString(R.string.files_menu_delete))
        menu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> open(p)
                2 -> share(p)
                3 -> copy(p.cid)
                4 -> choosePublishName(p)
                5 -> confirmDelete(p)
                else -> return@setOnMenuItemClickListener false
            }
            // Returning true marks the click as handled. Unknown ids return false instead.
            true
        }
        menu.show()
    }

    /** Opens the pin in the in-app browser as an `ipfs://` URI. */
    private fun open(p: PinView) {
        // The cid becomes the host, with a root path.
        val uri = Uri.parse("ipfs://${p.cid}/")
        startActivity(Intent(this, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(uri))
    }

    /**
     * Share the gateway url, not the `ipfs://` URI: the gateway url also works
     * outside this app.
     */
    private fun share(p: PinView) {
        // The gateway URL comes from the client, not from this activity.
        val url = client.gatewayUrl(p.cid)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
            // The subject falls back to the cid when the pin has no name.
            putExtra(Intent.EXTRA_SUBJECT, p.name ?: p.cid)
        }
        startActivity(Intent.createChooser(send, null))
    }

    private fun copy(text: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is "cid" even though any text could be passed in.
        cm.setPrimaryClip(ClipData.newPlainText("cid", text))
        Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
    }

    // ── Publish a pin under a name ─────────────────────────────────────────

    /** Lets the user pick one of the claimed names to point at the pin's cid. */
    private fun choosePublishName(p: PinView) {
        // The claimed names are read fresh each time, so names claimed after this screen opened
        // are offered too.
        val claimed = Wildroot.identities.identities().filter { it.claimed }
        if (claimed.isEmpty()) {
            Toast.makeText(this, R.string.files_need_name_body, Toast.LENGTH_LONG).show()
            return
        }
        // Respect the plan before asking which name.
        val plan = view?.account?.plan
        // A null plan, because no load has succeeded yet, does not block publishing.
        if (plan != null && !plan.publicPins) {
            Toast.makeText(this, R.string.files_no_public_pins, Toast.LENGTH_LONG).show()
            return
        }
        val labels = claimed.map { it.displayName }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.files_publish_title)
            .setItems(labels) { _, i -> publish(claimed[i], p) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun publish(identity: IdentityStore.Identity, p: PinView) {
        val who = identity.displayName
        // Publishing shows only a status line. It does not call setBusy, so the upload buttons
        // stay enabled.
        setStatus("Pointing $who at ${p.name ?: p.cid}…")
        bg.execute {
            // The exception is wrapped in a Result so that the UI post handles success and failure
            // in one place.
            val result = try {
                Result.success(Wildroot.publishFor(identity).publish(identity.name, p.cid, p.size))
            } catch (e: Exception) {
                Result.failure(e)
            }
            runOnUiThread {
                setStatus(null)
                result.onSuccess { receipt ->
                    val msg = if (receipt.records.allOk) {
                        getString(R.string.files_published, identity.displayName)
                    } else {
                        // Partial is not success dressed up as one. Say where.
                        getString(
                            R.string.files_published_partial,
                            identity.displayName,
                            receipt.records.results.filterNot { it.ok }
                                .joinToString("; ") { "${it.target}: ${it.error}" },
                        )
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    // Only success triggers a reload, which recomputes the badges.
                    load()
                }
                // On failure the error message stays on the status line and the list is not
                // reloaded.
                result.onFailure { setStatus(describe(it)) }
            }
        }
    }

    private fun confirmDelete(p: PinView) {
        // The dialog names the pin, or shows its cid when it has no name.
        val label = p.name ?: p.cid
        AlertDialog.Builder(this)
            .setTitle(R.string.files_menu_delete)
            .setMessage(getString(R.string.files_delete_body, label))
            .setPositiveButton(R.string.files_menu_delete) { _, _ ->
                bg.execute {
                    try {
                        // The list changes only through the reload after a successful delete. A
                        // failure leaves the pin listed and shows the error.
                        client.deletePin(p.cid)
                        runOnUiThread { load() }
                    } catch (e: Exception) {
                        runOnUiThread { setStatus(describe(e)) }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ── Upload ─────────────────────────────────────────────────────────────

    private fun pickFiles() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type can be picked, and multiple selection is allowed.
            type = "*/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        startActivityForResult(intent, REQ_FILES)
    }

    private fun pickFolder() {
        // The folder picker grants access to a document tree, which uploadTree then walks.
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_TREE)
    }

    @Deprecated("startActivityForResult: no androidx.activity result API in deps")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result with no data does nothing.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            REQ_FILES -> {
                val uris = mutableListOf<Uri>()
                // A multi-select result arrives in clipData and a single pick arrives in data.
                // data is used only when clipData gave nothing, so a file is not queued twice.
                data.clipData?.let { clip -> for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri) }
                data.data?.let { if (uris.isEmpty()) uris.add(it) }
                if (uris.isNotEmpty()) uploadFiles(uris)
            }
            // A folder result carries the tree URI in data.
            REQ_TREE -> data.data?.let { uploadTree(it) }
        }
    }

    /** Uploads the files one by one, stopping at the first failure. */
    private fun uploadFiles(uris: List<Uri>) {
        // The buttons stay disabled until the final UI post, so a second upload cannot be started
        // while this one runs.
        setBusy(true)
        bg.execute {
            var failure: Exception? = null
            for (uri in uris) {
                // The provider is queried on the worker thread, and the size is -1 when it is
                // unknown.
                val (filename, size) = nameAndSize(uri)
                runOnUiThread { setStatus(getString(R.string.files_uploading, filename)) }
                try {
                    // When the size is unknown, provider() reads the whole file into memory before
                    // this call.
                    val receipt = client.uploadFile(filename, filename, provider(uri, size))
                    // The toast shows only the first 16 characters of the cid.
                    runOnUiThread { Toast.makeText(this, getString(R.string.files_uploaded, receipt.cid.take(16) + "…"), Toast.LENGTH_SHORT).show() }
                } catch (e: Exception) {
                    failure = e
                    Log.w(TAG, "upload $filename failed: $e")
                    // Later files are not attempted. Files sent before the failure stay uploaded.
                    break
                }
            }
            runOnUiThread {
                setBusy(false)
                // After a full success, a null clears the status. The status text is then passed
                // to load as `keep`.
                setStatus(failure?.let { describe(it) })
                // The list reloads after a failure too, so files sent before it appear; the failure's message stays.
                load(status.text.toString())
            }
        }
    }

    /**
     * Walks a tree picked through the Storage Access Framework and uploads it
     * as one folder, named after the tree's last path segment.
     */
    private fun uploadTree(tree: Uri) {
        setBusy(true)
        bg.execute {
            val collected = mutableListOf<Pair<String, ByteProvider>>()
            // The document id of the tree root is the starting point of the walk.
            val docId = DocumentsContract.getTreeDocumentId(tree)
            // The folder name is the part after the last ':' and the last '/'. For example,
            // "primary:Download/Photos" gives "Photos", and "primary:" gives an empty string,
            // which becomes "folder".
            val folder = docId.substringAfterLast(':').substringAfterLast('/').ifEmpty { "folder" }
            try {
                // The whole tree is walked before anything is sent. Files with an unknown size are
                // already buffered in memory during the walk.
                walk(tree, docId, "", collected)
                // An empty tree fails through the same catch as any other error, so its message
                // ends up on the status line.
                if (collected.isEmpty()) throw IllegalArgumentException("That folder is empty.")
                runOnUiThread { setStatus(getString(R.string.files_uploading, "$folder (${collected.size} files)")) }

                // The callback's updates are posted to the UI thread. The bar shows percent of
                // bytes sent while the status shows the file count. For example, 3 MB sent of 12
                // MB gives 25.
                val receipt = client.uploadFolder(folder, collected) { done, total, sentBytes, totalBytes ->
                    runOnUiThread {
                        progress.visibility = View.VISIBLE
                        progress.progress = if (totalBytes > 0) (sentBytes * 100 / totalBytes).toInt() else 0
                        setStatus(getString(R.string.files_uploading, "$folder · $done/$total files"))
                    }
                }
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.files_uploaded, receipt.cid.take(16) + "…"), Toast.LENGTH_SHORT).show()
                    // After success the status is cleared, so the load below has nothing to keep.
                    setStatus(null)
                }
            } catch (e: Exception) {
                Log.w(TAG, "folder upload failed: $e")
                runOnUiThread { setStatus(describe(e)) }
            }
            // This post runs after success and failure alike.
            runOnUiThread {
                setBusy(false)
                // This runs after success and failure alike, so the buttons always come back; a failure's message stays.
                load(status.text.toString())
            }
        }
    }

    /** Depth-first tree walk, building relative paths as it goes. */
    private fun walk(tree: Uri, docId: String, prefix: String, out: MutableList<Pair<String, ByteProvider>>) {
        // Children are listed through the tree URI, so they stay within the access that was
        // granted for the picked tree.
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId)
        val cols = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
        // If the query returns null, that directory adds nothing.
        contentResolver.query(children, cols, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                // The columns are read by position, in the same order as `cols`.
                val id = c.getString(0)
                // Rows without a display name are skipped.
                val name = c.getString(1) ?: continue
                val mime = c.getString(2)
                // A null size becomes -1, which makes provider() buffer the file.
                val size = if (c.isNull(3)) -1L else c.getLong(3)
                // Each level of directories adds one segment to the path. For example, a file
                // c.txt two directories deep becomes "a/b/c.txt".
                val path = if (prefix.isEmpty()) name else "$prefix/$name"
                if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                    walk(tree, id, path, out)
                } else {
                    val fileUri = DocumentsContract.buildDocumentUriUsingTree(tree, id)
                    // The path is relative to the picked tree, and the provider is built
                    // immediately.
                    out.add(path to provider(fileUri, size))
                }
                // Refuse runaway trees during the walk.
                if (out.size > 10_000) throw IllegalArgumentException("More than 10,000 files — the service caps a folder there.")
            }
        }
    }

    /** Stream with a known length where we have one, buffer only when we must. */
    private fun provider(uri: Uri, size: Long): ByteProvider {
        // A size of zero counts as known, so it streams with length 0.
        if (size >= 0) {
            // Each call to open() asks the resolver for a new stream, so the consumer can read the
            // same file more than once.
            return object : ByteProvider {
                override val length: Long = size
                override fun open(): InputStream = contentResolver.openInputStream(uri) ?: throw IOException("cannot open $uri")
            }
        }
        // No reported size: buffer, bounded, so a single odd file cannot take
        // the heap with it.
        val bytes = contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            // The file is read in 64 KiB chunks.
            val buf = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // The total is checked before each write, so the buffer never grows beyond
                // MAX_BUFFERED.
                if (total > MAX_BUFFERED) throw IOException("file too large to upload without a known size")
                out.write(buf, 0, n)
            }
            out.toByteArray()
        } ?: throw IOException("cannot open $uri")
        // The buffered bytes are wrapped so that callers see the same ByteProvider interface as
        // the streaming case.
        return ByteProvider.of(bytes)
    }

    private fun nameAndSize(uri: Uri): Pair<String, Long> {
        // These are fallbacks: the last path segment, or "file", and an unknown size of -1.
        var name = uri.lastPathSegment ?: "file"
        var size = -1L
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val s = c.getColumnIndex(OpenableColumns.SIZE)
                    // getColumnIndex returns -1 for a missing column, and a null value leaves the
                    // fallback in place.
                    if (i >= 0 && !c.isNull(i)) name = c.getString(i)
                    if (s >= 0 && !c.isNull(s)) size = c.getLong(s)
                }
            }
        } catch (_: Exception) {
            // A provider that will not say is still readable; keep the guess.
        }
        return name to size
    }

    // ── UI state ───────────────────────────────────────────────────────────

    private fun setBusy(busy: Boolean) {
        findViewById<Button>(R.id.btn_upload).isEnabled = !busy
        findViewById<Button>(R.id.btn_upload_folder).isEnabled = !busy
        // INVISIBLE, not GONE, so the bar keeps its space in the layout.
        progress.visibility = if (busy) View.VISIBLE else View.INVISIBLE
        // The progress is reset so that a new upload does not start from the previous one's value.
        if (busy) progress.progress = 0
    }

    private fun setStatus(text: String?) {
        status.text = text.orEmpty()
        // Both null and empty text hide the line, so setStatus(null) clears it.
        status.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Anything other than a quota error shows its message, or its toString() when it has no
     * message.
     */
    private fun describe(e: Throwable): String = when (e) {
        // Quota errors carry their own explanation; echo it.
        is PinthisException.Quota -> getString(R.string.files_quota, e.message ?: "")
        else -> getString(R.string.files_error, e.message ?: e.toString())
    }

    /** Formats a byte count for display. */
    private fun human(bytes: Long): String {
        // Below 1024 bytes the raw count is shown.
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var i = 0
        // Each step divides by 1024, and the unit stops at TB however large the value is.
        while (value >= 1024 && i < units.lastIndex) {
            value /= 1024
            i++
        }
        // Values of 100 or more drop the decimal. For example, 1536 bytes shows "1.5 KB" and
        // 157286400 bytes shows "150 MB". String.format uses the default locale, so the decimal
        // separator follows it.
        return if (value >= 100) "%.0f %s".format(value, units[i]) else "%.1f %s".format(value, units[i])
    }

    /**
     * The badge comes from publishedAt at the moment each row is bound. renderList replaces the
     * adapter to refresh it.
     */
    private inner class PinAdapter(private val items: List<PinView>) : BaseAdapter() {
        override fun getCount(): Int = items.size
        override fun getItem(position: Int): PinView = items[position]
        /**
         * The row position serves as the item id.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused, so every field below is set on each bind, including hiding
            // the badge.
            val v = convertView ?: LayoutInflater.from(this@FilesActivity)
                .inflate(R.layout.item_pin, parent, false)
            val p = items[position]

            // A null or blank name falls back to the cid.
            v.findViewById<TextView>(R.id.pin_name).text = p.name?.takeIf { it.isNotBlank() } ?: p.cid
            v.findViewById<TextView>(R.id.pin_meta).text =
                "${human(p.size)} · ${p.since?.take(10).orEmpty()} · ${p.cid}"

            val at = publishedAt[p.cid]
            v.findViewById<TextView>(R.id.pin_published).let { badge ->
                if (at.isNullOrEmpty()) badge.visibility = View.GONE
                else {
                    badge.visibility = View.VISIBLE
                    badge.text = "Published at ${at.joinToString(", ")}"
                }
            }

            // The listener is set again on each bind, so a recycled row opens the menu for its
            // current pin.
            v.findViewById<ImageButton>(R.id.pin_menu).setOnClickListener { showPinMenu(it, p) }
            return v
        }
    }

    companion object {
        /**
         * This tag is used for the log warnings in this activity.
         */
        private const val TAG = "HnsFiles"
        /**
         * These request codes tell the two picker results apart in onActivityResult.
         */
        private const val REQ_FILES = 51
        private const val REQ_TREE = 52

        /** Ceiling for buffering one file whose size the provider won't report. */
        private const val MAX_BUFFERED = 64L * 1024 * 1024
    }
}
