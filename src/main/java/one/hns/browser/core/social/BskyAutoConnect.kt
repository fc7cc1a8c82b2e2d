package one.hns.browser.core.social

import java.net.URI
import java.security.SecureRandom

import one.hns.browser.core.identity.CredentialSync
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.identity.NameRules

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Bring a claimed identity to a working Bluesky session:
 *
 *   1. the PDS signs them in (refreshing a stored session when it can) and returns their
 *      handle and their DID;
 *   2. the registry binds the PDS's DID to the name;
 *   3. the PDS is asked to bring its handle into agreement with the dotted public host;
 *   4. default feeds and a display name are written when the account has none.
 *
 * It reads from an [IdentityStore], delegates to a [CredentialSync], and signs in through
 * [Xrpc].
 */
class BskyAutoConnect(
    private val store: IdentityStore,
    private val credentials: CredentialSync,
    private val xrpc: Xrpc,
    private val binder: AtprotoBinder,
    private val clock: () -> Long = { System.currentTimeMillis() / 1_000 },
    private val random: SecureRandom = SecureRandom(),
    private val log: (String) -> Unit = ::println,
) {

    /**
     * What this run managed.
     */
    sealed class Outcome {
        data class Ready(val handle: String, val did: String, val upgrade: String) : Outcome()
        object Pending : Outcome()
        object Stale : Outcome()
        object NoIdentity : Outcome()
        data class Unreachable(val message: String) : Outcome()
        data class Skipped(val reason: String) : Outcome()

        /**
         * Skipped is the only shape with no "state" key, and Ready and NoIdentity carry no "name",
         * so readers must branch on which keys are present.
         */
        @Throws(JSONException::class)
        fun toJson(name: String): JSONObject = when (this) {
            is Ready ->
                JSONObject()
                    .put("state", "ready")
                    .put("handle", handle)
                    .put("did", did)
                    .put("upgrade", upgrade)
            is Pending -> JSONObject().put("state", "pending").put("name", name)
            is Stale -> JSONObject().put("state", "stale").put("name", name)
            is NoIdentity -> JSONObject().put("state", "no-identity")
            is Unreachable -> JSONObject().put("state", "unreachable").put("name", name).put("error", message)
            is Skipped -> JSONObject().put("skipped", reason)
        }
    }

    /**
     * Attempt the whole connection for [identity].
     */
    fun run(identity: IdentityStore.Identity?): Outcome {
        identity ?: return Outcome.NoIdentity
        if (!identity.claimed) return Outcome.NoIdentity

        if (PersistedSessions.isDisconnected(identity, "bluesky-session")) {
            return Outcome.Skipped("disconnected")
        }

        var sync = identity.credentials["bluesky"]
        // A credential already marked "ready" is reused without asking the registry; any other
        // status, or none at all, triggers a fresh fetch.
        if (sync == null || sync.status != "ready") {
            sync = credentials.fetch(identity, "bluesky")
        }
        // Only "ready" continues. Any status not listed here, including an unfamiliar one, ends
        // the run as Unreachable, with the sync note or a fixed message.
        when (sync.status) {
            "pending" -> return Outcome.Pending
            "stale" -> return Outcome.Stale
            "ready" -> Unit
            else -> return Outcome.Unreachable(sync.note ?: "the registry could not be reached")
        }

        // Prefer the store's current record for the name over the one the caller holds.
        val carried = store.get(identity.name) ?: identity

        val pds =
            (sync.fields["pds"] ?: "https://pds.example").trimEnd('/')
        val did = sync.fields["did"] ?: ""
        val handle = sync.fields["handle"] ?: ""
        val password = sync.fields["password"] ?: ""

        // ── mint ──
        //
        // Prefer refreshing the stored session; fall through to the password when there is
        // no unexpired refresh token or when the refresh itself fails.
        var fresh: Xrpc.Session? = null
        val stored = PersistedSessions.get(carried, "bluesky-session")
        if (stored != null) {
            val refresh = stored.fields["refreshJwt"] ?: ""
            // The refresh goes to the PDS the stored row names, and falls back to the current PDS
            // only when the row names none.
            val tokenOwner = stored.fields["pds"] ?: pds
            // Expiry is judged against clock(), which is in seconds, so a refresh token past its
            // expiry goes straight to the password sign-in.
            if (refresh.isNotEmpty() && !Xrpc.isExpiredToken(refresh, clock())) {
                try {
                    fresh = xrpc.refreshSession(tokenOwner, refresh)
                } catch (e: Exception) {
                    log("[bsky] refreshSession failed (${e.message}); signing in afresh")
                }
            }
        }
        if (fresh == null) {
            try {
                // The DID is used when known, otherwise the handle. A throw here ends the run
                // before any binding, renaming or persisting.
                fresh = xrpc.createSession(pds, did.ifEmpty { handle }, password)
            } catch (e: Exception) {
                return Outcome.Unreachable(e.message ?: "$e")
            }
        }
        // This cannot be null: either the refresh returned a session or createSession returned
        // without throwing.
        val session = fresh!!

        // ── bind ──
        //
        // A did:web DID is bound together with the PDS host; any other DID needs no host.
        var bindingHeld = false
        try {
            binder.bind(carried, session.did,
                if (session.did.startsWith("did:web:")) pds else null)
            bindingHeld = true
        } catch (e: Exception) {
            // Not fatal: note it and carry on.
            log("[bsky] atproto bind for ${carried.name} not confirmed: ${e.message}")
        }

        // ── name ──
        //
        // Ask the PDS to bring its handle into agreement with the dotted public host, but
        // only when the binding held and the handle differs.
        val desiredHandle = dottedHost(carried)
        var currentHandle = session.handle.ifEmpty { handle }
        // Whenever the else branch below reads this, it is "done" (the handle already matches) or
        // "unbound" (the binding failed).
        var steadyState = "pending"
        if (currentHandle == desiredHandle) {
            steadyState = "done"
        } else if (!bindingHeld) {
            steadyState = "unbound"
        }
        var upgrade = "done"
        var renamed = false
        // A rename is attempted only after a held binding. If it fails, currentHandle keeps the
        // old value, so the re-resolve step below is skipped.
        if (bindingHeld && currentHandle != desiredHandle) {
            try {
                xrpc.updateHandle(pds, session.accessJwt, desiredHandle)
                currentHandle = desiredHandle
                renamed = true
            } catch (e: Xrpc.XrpcException) {
                upgrade = "refused: ${e.message}"
            } catch (e: Exception) {
                upgrade = "failed: ${e.message ?: e}"
            }
        } else {
            upgrade = steadyState
        }

        // ── re-resolve ──
        //
        // Once the handle reads correctly, ask the PDS to re-resolve the DID: always right
        // after a rename, otherwise only when describeRepo reports the handle as incorrect.
        if (currentHandle == desiredHandle) {
            try {
                // A reply without "handleIsCorrect" counts as correct, so no re-resolve is
                // requested in that case.
                if (renamed || !xrpc.describeRepo(pds, session.did).optBoolean("handleIsCorrect", true)) {
                    xrpc.refreshIdentity(pds, session.accessJwt, session.did)
                    log("[bsky] asked ${PersistedSessions.hostOf(pds)} to re-resolve ${session.did} (handle $currentHandle)")
                }
            } catch (e: Exception) {
                log("[bsky] refreshIdentity not confirmed: ${e.message}")
            }
        }

        // ── shape ──
        ensureDefaultFeeds(pds, session.accessJwt)

        // ── display name ──
        ensureDisplayName(pds, session.accessJwt, session.did, carried.displayName)

        // The in-memory session is set before it is persisted. If the put throws, the live session
        // stays set.
        Sessions.bsky =
            Sessions.Bsky(
                handle = currentHandle,
                did = session.did,
                pds = PersistedSessions.hostOf(pds),
                accessJwt = session.accessJwt,
                refreshJwt = session.refreshJwt,
            )

        // Stored against the handle this run ended with and the PDS it signed in to.
        PersistedSessions.put(store, carried,
            PersistedSessions.bskyRow(session.copy(pds = pds), currentHandle, clock()))
        return Outcome.Ready(currentHandle, session.did, upgrade)
    }

    // ── persistence, so the identity is logged in on the very first frame after restart ──

    /**
     * Restore the last stored session, WITHOUT touching the network.
     * Returns true when a session was restored.
     */
    fun restore(identity: IdentityStore.Identity?): Boolean {
        identity ?: return false
        val row = PersistedSessions.get(identity, "bluesky-session") ?: return false
        // A row that cannot be turned into a session returns false and leaves the current
        // in-memory session untouched.
        val restored = PersistedSessions.bskyOf(row) ?: return false
        Sessions.bsky = restored
        return true
    }

    fun disconnect(identity: IdentityStore.Identity?) {
        // The in-memory session is always cleared, even for a null identity. The stored row is
        // marked disconnected only when an identity is given.
        Sessions.bsky = null
        if (identity != null) {
            PersistedSessions.disconnect(store, identity, "bluesky-session", clock())
        }
    }

    fun reconnect(identity: IdentityStore.Identity?) {
        if (identity != null) {
            PersistedSessions.reconnect(store, identity, "bluesky-session")
        }
    }

    /**
     * The dotted public host for [identity]. Prefers the host of the advertised public URL,
     * then falls back to the canonical conversion of the name.
     */
    fun dottedHost(identity: IdentityStore.Identity): String {
        // An unparsable URL, or one with no host, yields null and falls through to the name
        // conversion.
        identity.addresses?.publicUrl?.let { url ->
            runCatching { URI(url).host }.getOrNull()?.let { return it }
        }
        return NameRules.publicHost(identity.name)
    }

    // Append a saved-feeds preference with a pinned Following timeline and a pinned Discover
    // feed, unless the account already has one. Failures are logged, not thrown.
    private fun ensureDefaultFeeds(pds: String, accessJwt: String) {
        try {
            val prefs = xrpc.getPreferences(pds, accessJwt)
            val list = prefs.optJSONArray("preferences") ?: JSONArray()
            for (i in 0 until list.length()) {
                // Any existing saved-feeds preference, whatever its items, leaves the preferences
                // unchanged.
                if (list.optJSONObject(i)?.optString("\$type") == SAVED_FEEDS_PREF) return
            }
            val updated = JSONArray()
            // Existing preferences are copied in their original order, and the new entry is
            // appended last.
            for (i in 0 until list.length()) updated.put(list.get(i))
            updated.put(
                JSONObject()
                    .put("\$type", SAVED_FEEDS_PREF)
                    .put("items", JSONArray()
                        .put(JSONObject().put("id", feedId()).put("type", "timeline")
                            .put("value", "following").put("pinned", true))
                        .put(JSONObject().put("id", feedId()).put("type", "feed")
                            .put("value", DISCOVER_FEED).put("pinned", true))),
            )
            xrpc.putPreferences(pds, accessJwt, updated)
        } catch (e: Exception) {
            log("[bsky] default feeds not written: ${e.message}")
        }
    }

    /**
     * Write a profile record carrying [name] as the display name when the account has no
     * profile record yet. An existing record is left alone; failures are logged, not thrown.
     */
    private fun ensureDisplayName(pds: String, accessJwt: String, did: String, name: String?) {
        try {
            try {
                xrpc.getRecord(pds, accessJwt, did, PROFILE, "self")
                return // a profile record already exists
            } catch (e: Xrpc.XrpcException) {
                // A 400 or 404 is taken to mean the record is missing; any other status is
                // passed on.
                if (e.status != 400 && e.status != 404) throw e
            }
            xrpc.putRecord(pds, accessJwt, did, PROFILE, "self",
                JSONObject()
                    .put("\$type", PROFILE)
                    .put("displayName", name))
        } catch (e: Exception) {
            log("[bsky] display name not written: ${e.message}")
        }
    }

    // A 13-character id drawn from the base32 alphabet.
    private fun feedId(): String = buildString(13) {
        // Each character takes one of 32 symbols with equal chance, so 13 characters give 13 × 5 =
        // 65 random bits.
        repeat(13) { append("234567abcdefghijklmnopqrstuvwxyz"[random.nextInt(32)]) }
    }

    companion object {
        const val DISCOVER_FEED =
            "at://did:plc:z72i7hdynmk6r22z27h6tvur/app.bsky.feed.generator/whats-hot"
        const val PROFILE = "app.bsky.actor.profile"
        const val SAVED_FEEDS_PREF = "app.bsky.actor.defs#savedFeedsPrefV2"
    }
}
