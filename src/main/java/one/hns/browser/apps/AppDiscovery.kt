package one.hns.browser.apps

import android.app.Activity
import android.app.Dialog
import android.util.Log
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Request
import one.hns.browser.Wildroot
import one.hns.browser.core.apps.AppManifest
import one.hns.browser.core.apps.AppStore

/**
 * Manifest discovery and install/update prompts.
 *
 * A name site advertises itself by serving an app manifest at its
 * discovery URLs. The manifest is validated ([AppManifest.validate])
 * here; an app is installed only after the user agrees, and an update
 * that adds capabilities asks again.
 *
 * Discovery runs on a dedicated single-thread executor, once per origin
 * per session, and never on the main thread.
 */
class AppDiscovery(
    private val store: AppStore,
    private val isIcannHost: (String) -> Boolean,
    private val activity: () -> Activity?,
    private val onInstalledChanged: (WebView) -> Unit,
) {
    /**
     * Passes run one at a time, so a dialog awaiting an answer holds up every other origin's pass
     * for up to 5 minutes.
     */
    private val bg = Executors.newSingleThreadExecutor()

    /** Origins whose install prompt was declined this session — don't
     *  re-ask. Cleared on process death. */
    private val refusedThisSession = Collections.synchronizedSet(HashSet<String>())

    /** Origins without a usable manifest: one manifest read per origin
     *  per process life. Cleared on process death. */
    private val noManifestThisSession = Collections.synchronizedSet(HashSet<String>())

    /** Installed apps' origins whose manifest was already re-read this
     *  session. Cleared on process death. */
    private val rereadThisSession = Collections.synchronizedSet(HashSet<String>())

    /** Installed apps whose live manifest asked for more capabilities
     *  and whose update prompt the user declined this session, so
     *  "Not now" is not asked again on every page load. Cleared on
     *  process death. */
    private val updateDeclined = Collections.synchronizedSet(HashSet<String>())

    /** Origins with a discovery pass queued or running, so one origin
     *  never gets two passes (and two install dialogs) at once.
     *  Cleared in every path out of the pass. */
    private val inFlight = Collections.synchronizedSet(HashSet<String>())

    /** Called on page load. Schedules discovery off the main thread for
     *  HTTP(S) origins; a no-op for anything already decided this
     *  session or already being checked. */
    fun onPageLoaded(wv: WebView, url: String) {
        val origin = AppManifest.originOf(url) ?: return
        if (!origin.startsWith("https://") && !origin.startsWith("http://")) return
        // Checked before inFlight, so an origin already decided this session never schedules a
        // pass.
        if (origin in refusedThisSession || origin in noManifestThisSession) return
        // add() returning false means a pass for this origin is already queued or running. The
        // finally block below is what removes the mark, so every exit path frees the origin.
        if (!inFlight.add(origin)) return
        bg.execute {
            try {
                val installed = store.appForOrigin(origin)
                if (installed != null) maybeUpdate(wv, origin, installed)
                else maybeInstall(wv, origin)
            } catch (e: Exception) {
                Log.w(TAG, "discovery at $origin failed: $e")
            } finally {
                inFlight.remove(origin)
            }
        }
    }

    /**
     * Re-read the installed manifest for `id` from its first entry
     * origin that has discovery URLs. A no-op when the id has no
     * installed app; the background pass does nothing unless the
     * manifest text actually changed.
     */
    fun checkUpdates(id: String, wv: WebView?) {
        // An unreadable store is treated the same as an id with no installed app.
        val r = try { store.get(id) } catch (e: Exception) {
            Log.w(TAG, "app store unreadable: $e"); null
        } ?: return
        // Only the first entry origin that has discovery URLs is re-read; other entry origins are
        // not tried.
        val origin = r.entryOrigins.firstOrNull {
            AppManifest.discoveryUrls(it, isIcannHost).isNotEmpty()
        } ?: return
        // An explicit update check entitles one fresh manifest read and
        // may ask again about a previously declined update.
        rereadThisSession.remove(origin)
        updateDeclined.remove(id)
        bg.execute {
            try { maybeUpdate(wv, origin, r) }
            catch (e: Exception) { Log.w(TAG, "update check failed: $e") }
        }
    }

    /**
     * The raw text is kept with the parsed manifest because it is what gets hashed and stored.
     */
    private class Found(val text: String, val manifest: AppManifest)

    /** Fetch the origin's manifest from its discovery URLs; null when
     *  absent, too large, unreadable, or refused — refusal is logged,
     *  never fatal. */
    private fun fetchManifest(origin: String): Found? {
        for (url in AppManifest.discoveryUrls(origin, isIcannHost)) {
            val text = try {
                Wildroot.http.newCall(
                    Request.Builder()
                        .url(url)
                        .header("Accept", "application/hnsapp+json, application/json")
                        .build()
                ).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val body = resp.body ?: return@use null
                    // contentLength() is -1 when the length is not declared, so this only rejects
                    // bodies declared too large. For undeclared lengths at most one byte past the
                    // limit is buffered: a body that fills it is too large.
                    if (body.contentLength() > MAX_MANIFEST) return@use null
                    val source = body.source()
                    if (source.request(MAX_MANIFEST + 1L)) return@use null
                    source.readByteArray().toString(Charsets.UTF_8)
                }
            } catch (e: Exception) {
                null
            } ?: continue
            // The first URL that returns a body decides the result. A refused manifest ends the
            // search without trying later URLs; only network or HTTP failures fall through to the
            // next URL.
            return when (val v = AppManifest.validate(text)) {
                is AppManifest.Companion.Validation.Ok -> Found(text, v.manifest)
                is AppManifest.Companion.Validation.Refused -> {
                    Log.i(TAG, "$origin: manifest at $url refused — ${v.reason}")
                    null
                }
            }
        }
        return null
    }

    /** Offers to install the app whose manifest the origin serves, and
     *  grants it the claimed main identity when the user agrees. */
    private fun maybeInstall(wv: WebView, origin: String) {
        val found = fetchManifest(origin)
        // One manifest read per origin per process life, whatever the
        // body said.
        if (found == null) { noManifestThisSession.add(origin); return }
        val manifest = found.manifest
        // The manifest can only vouch for origins it lists.
        if (origin !in manifest.webViewOrigins && origin !in manifest.entryOrigins) {
            Log.i(TAG, "$origin: manifest does not list this origin")
            noManifestThisSession.add(origin)
            return
        }

        val identity = try {
            // A failed identity lookup counts as no claimed identity. The prompt then uses the
            // generic wording and nothing is granted.
            Wildroot.identities.main()?.takeIf { it.claimed }
        } catch (_: Exception) { null }

        if (!promptInstall(manifest, identity?.displayName)) {
            // The refusal is remembered per origin, not per app id, so another origin of the same
            // app can still prompt.
            refusedThisSession.add(origin)
            return
        }
        store.install(manifest, found.text, manifest.honoredCapabilities())
        // Runs after install so that the grant refers to an app already stored under manifest.id.
        if (identity != null) store.grant(manifest.id, identity.name)
        Log.i(
            TAG,
            "installed ${manifest.id} (${manifest.honoredCapabilities().joinToString(",")}), " +
                "granted ${identity?.name ?: "nothing"}"
        )
        // With no live activity, the install still stands but the page is not refreshed.
        activity()?.runOnUiThread {
            try {
                onInstalledChanged(wv)
                wv.reload()
            } catch (e: Exception) { Log.w(TAG, "post-install refresh failed: $e") }
        }
    }

    /**
     * Re-reads an installed app's manifest, at most once per origin per
     * session. A re-read whose text hashes identically to the installed
     * manifest is a no-op; one with a different id or that no longer
     * lists this origin is ignored; one that adds capabilities asks the
     * user first. An unreadable manifest keeps the installed one.
     * @param wv the site's WebView to refresh after an update; null
     *  when there is none.
     */
    private fun maybeUpdate(wv: WebView?, origin: String, installed: AppStore.Record) {
        // The origin is marked before the fetch, so a failed or unreadable read also uses up this
        // session's one re-read. Only checkUpdates clears the mark.
        if (!rereadThisSession.add(origin)) return
        val found = fetchManifest(origin) ?: run {
            Log.i(TAG, "${installed.id}: manifest unreadable; keeping the installed one")
            return
        }
        // Unmodified manifest text is no change at all.
        if (AppManifest.hash(found.text) == installed.hash) return
        val m = found.manifest
        if (m.id != installed.id || (origin !in m.webViewOrigins && origin !in m.entryOrigins)) {
            Log.i(TAG, "${installed.id}: new manifest no longer lists this origin; keeping the installed one")
            return
        }
        // For example, installed [identity] and new [identity, names.claim] give added
        // [names.claim], and only that one is prompted for.
        val added = m.honoredCapabilities().filter { it !in installed.capabilities }
        if (added.isNotEmpty()) {
            // A declined update is skipped without asking, but the re-read mark stays set. Only
            // checkUpdates clears the decline, keyed by app id.
            if (installed.id in updateDeclined) return
            // A changed manifest that adds rights needs consent; one
            // that adds none replaces silently.
            if (!promptUpdate(m, added)) { updateDeclined.add(installed.id); return }
        }
        // The stored capabilities become exactly the new honored set. Capabilities the new
        // manifest drops are not kept.
        store.install(m, found.text, m.honoredCapabilities())
        Log.i(
            TAG,
            "${m.id}: manifest updated (${if (added.isEmpty()) "no new capabilities" else "added ${added.joinToString(",")}"})"
        )
        // wv is null when checkUpdates was called without a WebView. In that case there is nothing
        // to refresh.
        if (wv != null) activity()?.runOnUiThread {
            try { onInstalledChanged(wv) }
            catch (e: Exception) { Log.w(TAG, "post-update refresh failed: $e") }
        }
    }

    private fun promptInstall(m: AppManifest, who: String?): Boolean {
        // Used only to name a host in the prompt when no https entry origin is listed.
        val entry = m.entryOrigins.firstOrNull { it.startsWith("https://") }
            ?: "https://${m.id}.apps.example"
        val target = AppManifest.hostOf(entry)
        val body = buildString {
            // The capability the user must accept, stated plainly.
            if (who != null) {
                append("${m.appName} will be able to prove you are $who to $target. ")
            } else {
                append("${m.appName} will be able to prove which of your names you choose to $target. ")
            }
            append("It cannot use this to change your names or records.")
            if (m.identityRead) append("\n\nIt can also ${describe("identity", m)}.")
            if (m.grantsClaim) {
                append(
                    "\n\nIt can also ask to register new names for you under .${m.tlds.joinToString(", .")}, " +
                        "kept on this phone like any other name — each one asks you first."
                )
            }
            append("\n\nUnverified app — this manifest is not signed.")
        }
        return ask(
            title = "Sign in with your Handshake name",
            message = "${m.appName} wants to sign you in with your Handshake name.\n\n$body",
            yes = "Allow",
            no = "Not now",
        )
    }

    /** Consent for an updated manifest that asks for capabilities the
     *  installed app never had. Only the added ones are named. */
    private fun promptUpdate(m: AppManifest, added: List<String>): Boolean {
        val list = added.joinToString("\n") { "• " + describe(it, m) }
        return ask(
            title = "An app you use was updated",
            message = "${m.appName} now also asks to:\n\n$list",
            yes = "Allow",
            no = "Not now",
        )
    }

    /**
     * An unrecognised capability is shown to the user as its raw string.
     */
    private fun describe(cap: String, m: AppManifest): String = when (cap) {
        "identity.authenticate" -> "prove which of your names you choose to ${AppManifest.hostOf(m.entryOrigins.firstOrNull { it.startsWith("https://") } ?: m.entryOrigins.first())}"
        "identity" -> "read your main name (public facts only)"
        "names.claim" -> "ask to register new names for you under .${m.tlds.joinToString(", .")}"
        else -> cap
    }

    /** Blocking yes/no on the UI thread, called from the bg executor.
     *  A dismissal counts as "Not now": the latch is always released. */
    private fun ask(title: String, message: String, yes: String, no: String): Boolean {
        // No live host means there is no surface to ask on.
        val a = activity()
            ?.takeUnless { it.isFinishing || it.isDestroyed }
            ?: return false
        val latch = CountDownLatch(1)
        // ok and dialog are written on the UI thread and read here only after await(). countDown()
        // happens-before await() returns, so the reads see those writes.
        var ok = false
        var dialog: Dialog? = null
        a.runOnUiThread {
            // Re-check on entry: the host can die before this runs.
            if (a.isFinishing || a.isDestroyed) { latch.countDown(); return@runOnUiThread }
            try {
                dialog = AlertDialog.Builder(a)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(yes) { _, _ -> ok = true }
                    .setNegativeButton(no, null)
                    .setOnDismissListener { latch.countDown() }
                    .show()
            } catch (e: Exception) {
                // Release the latch so ask() returns instead of
                // pinning the discovery worker.
                Log.w(TAG, "consent dialog could not be shown: $e")
                latch.countDown()
            }
        }
        // Bounded so one pass cannot pin the single-thread executor
        // forever; a timeout answers "Not now".
        if (!latch.await(5, TimeUnit.MINUTES)) {
            Log.w(TAG, "consent unanswered for 5 min — treated as Not now")
            // Dismissing fires the dismiss listener, which counts the latch down again. That is
            // harmless once the count is already zero.
            a.runOnUiThread {
                try { dialog?.dismiss() } catch (_: Exception) {}
            }
            return false
        }
        return ok
    }

    companion object {
        /**
         * 262144 bytes is 256 KiB, applied to both the declared length and the bytes actually
         * read.
         */
        private const val MAX_MANIFEST = 262144
        private const val TAG = "HnsApps"
    }
}
