package one.hns.browser.social

import android.util.Log
import one.hns.browser.Wildroot
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.social.Sessions
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * the one connector. It renders status and asks [SocialCore] for every move.
 */
class SocialConnector {

    sealed class Status {
        object Pending : Status()                       // this name hasn't got it yet
        object Connecting : Status()                    // doing it now
        data class Ready(val who: String) : Status()    // all set — who it's set up as
        object Stale : Status()                         // its key rotated; sign in once more
        object NoName : Status()                        // no claimed name on this phone yet
        data class Unreachable(val message: String) : Status()
    }

    companion object {
        /** Seconds of waiting after which a connect counts as slow. */
        const val SLOW_SECONDS = 60

        /** How long most things take. */
        const val USUAL_SECONDS = 20

        private const val TAG = "HnsSocial"
    }

    // Connects run off the main thread, one at a time.
    private val bg = Executors.newSingleThreadExecutor()

    // The last thing we observed, per kind. Both are written by the background thread and read
    // by the UI.
    private val last = ConcurrentHashMap<String, Status>()
    private val connecting: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** When the waiting started, per kind. */
    private val pendingSince = HashMap<String, Long>()

    /** Which kind the UI wants opened. */
    @Volatile var wantOpen: String? = null

    /**
     * Any failure reading the identity store counts as having no name, and so does a main name
     * that is not claimed yet.
     */
    private fun main(): IdentityStore.Identity? = try {
        Wildroot.identities.main()?.takeIf { it.claimed }
    } catch (e: Exception) {
        null
    }

    /** Current status of the given kind for the main name. */
    fun status(kind: String): Status {
        // Without a claimed main name every kind reports NoName, before any session is looked at.
        val id = main() ?: return Status.NoName
        // Order for bluesky and mastodon: a live session wins, then the outcome of the last
        // connect, and only then Connecting or Pending.
        val status = when (kind) {
            "bluesky" -> Sessions.bsky?.let { Status.Ready(it.handle) }
                ?: last[kind] ?: (if (connecting.contains(kind)) Status.Connecting else Status.Pending)

            "mastodon" -> Sessions.fedi?.let {
                // A missing acct leaves nothing between the two @ signs.
                Status.Ready("@" + it.info.optString("acct", "") + "@" + it.instanceURL)
            }
                ?: last[kind] ?: (if (connecting.contains(kind)) Status.Connecting else Status.Pending)

            else -> if (id.keys["nostr"] != null) Status.Ready(id.displayName)
            else Status.Unreachable("this name has no posting key")
        }
        // The start is recorded once, on the first Pending or Connecting, and kept across polls.
        // Any other status clears it, so the next wait starts fresh.
        synchronized(pendingSince) {
            if (status is Status.Pending || status is Status.Connecting) {
                if (pendingSince[kind] == null) pendingSince[kind] = startedAt(id)
            } else {
                pendingSince.remove(kind)
            }
        }
        return status
    }

    /** How long the given kind has been waiting, in seconds. */
    fun waitingSeconds(kind: String): Int {
        // With no recorded start this is 0. A clock set back is clamped to 0, never negative.
        val since = synchronized(pendingSince) { pendingSince[kind] } ?: return 0
        return ((System.currentTimeMillis() - since) / 1000).toInt().coerceAtLeast(0)
    }

    /** When the wait began: the claim time if it lies within the last ten minutes, otherwise now. */
    private fun startedAt(id: IdentityStore.Identity): Long {
        // claimedAt is in seconds. When it is null it becomes 0, which is outside the window, so
        // now is used.
        val claimedMs = (id.claimedAt ?: 0L) * 1000
        val now = System.currentTimeMillis()
        // If the name was claimed 4 minutes ago, the wait starts at the claim and reads 240
        // seconds at once. A claim time in the future also falls back to now.
        return if (claimedMs in (now - 10 * 60_000)..now) claimedMs else now
    }

    /**
     * This goes through status(), so it also updates the waiting start.
     */
    fun isReady(kind: String): Boolean = status(kind) is Status.Ready

    /** Connect a kind now, from a UI thread. Only one connect per kind is in flight.
     *
     * `onChange` is called before the work starts and again once it ends.
     */
    fun connect(kind: String, onChange: () -> Unit) {
        // Without a claimed name nothing runs and onChange is not called.
        val id = main() ?: return
        // A second call for a kind already in flight returns without calling onChange.
        if (!connecting.add(kind)) return  // already going
        // This first call runs on the caller's thread. The second one runs on the background
        // thread.
        onChange()
        // The single background thread means connectAll's kinds run one after another, not in
        // parallel.
        bg.execute {
            try {
                val status = Wildroot.socialCore.connect(kind, id)
                last[kind] = status
            } catch (e: Exception) {
                Log.w(TAG, "connect $kind failed: $e")
                last[kind] = Status.Unreachable(e.message ?: e.toString())
            } finally {
                // The kind is cleared before onChange, so the callback already sees it as no
                // longer connecting.
                connecting.remove(kind)
                onChange()
            }
        }
    }

    /** Connect every kind. */
    fun connectAll(onChange: () -> Unit) {
        // "nostr" takes the else branch both here and in SocialCore.
        for (k in listOf("bluesky", "mastodon", "nostr")) connect(k, onChange)
    }
}
