/*
 * Turns each social kind's connect outcome into a SocialConnector.Status, and serves nostr signing
 * and encryption for the claimed main name. SocialConnector calls connect on its background
 * thread, passing a name it has already resolved. "bluesky" and "mastodon" go through the
 * installed auto-connect runners, and every other kind is treated as nostr. The signing members
 * look up the main name again on each call, so they always use whichever name is claimed at that
 * moment.
 */
package one.hns.browser.social

import android.content.SharedPreferences
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.social.BskyAutoConnect
import one.hns.browser.core.social.FediAutoConnect
import one.hns.browser.core.social.NostrSigner
import one.hns.browser.core.social.SocialOps
import org.json.JSONObject

/** Connects the social services for the main name and signs nostr requests with its key. */
class SocialCore(
    private val identities: IdentityStore,
    private val installed: SocialOps.Installed,
    private val prefs: SharedPreferences,
) : AppTabs.NostrProvider {

    /**
     * Returns null both when no claimed main name exists and when the lookup throws, so callers
     * cannot tell those two cases apart.
     */
    private fun main(): IdentityStore.Identity? = try {
        identities.main()?.takeIf { it.claimed }
    } catch (e: Exception) {
        null
    }

    // ── Connecting ───────────────────────────────────────────────────────────

    fun connect(kind: String, id: IdentityStore.Identity): SocialConnector.Status = when (kind) {
        "bluesky" -> when (val o = installed.bsky.run(id)) {
            is BskyAutoConnect.Outcome.Ready -> SocialConnector.Status.Ready(o.handle)
            BskyAutoConnect.Outcome.Pending -> SocialConnector.Status.Pending
            BskyAutoConnect.Outcome.Stale -> SocialConnector.Status.Stale
            BskyAutoConnect.Outcome.NoIdentity -> SocialConnector.Status.NoName
            is BskyAutoConnect.Outcome.Unreachable -> SocialConnector.Status.Unreachable(o.message)
            // Skipped on purpose, reported as such.
            is BskyAutoConnect.Outcome.Skipped -> SocialConnector.Status.Unreachable("disconnected on purpose (${o.reason})")
        }
        "mastodon" -> when (val o = installed.fedi.run(id)) {
            is FediAutoConnect.Outcome.Ready -> SocialConnector.Status.Ready(o.handle)
            FediAutoConnect.Outcome.Pending -> SocialConnector.Status.Pending
            FediAutoConnect.Outcome.Stale -> SocialConnector.Status.Stale
            FediAutoConnect.Outcome.NoIdentity -> SocialConnector.Status.NoName
            is FediAutoConnect.Outcome.Unreachable -> SocialConnector.Status.Unreachable(o.message)
            is FediAutoConnect.Outcome.Skipped -> SocialConnector.Status.Unreachable("disconnected on purpose (${o.reason})")
        }
        else -> {
            // Run the nostr setup until it has been accepted once for this name.
            if (id.keys["nostr"] == null) {
                SocialConnector.Status.Unreachable("this name has no posting key")
            } else {
                // One flag per name, so each name runs its own setup; for a name "alice" the key
                // is "nostr.setup.alice".
                val marker = "nostr.setup.${id.name}"
                // The && short-circuits, so the setup stops running once the flag is set. The flag
                // is set only when the accepted list is non-empty, so otherwise the next connect
                // tries again.
                if (!prefs.getBoolean(marker, false) && installed.setup.run(id).profile.summary.accepted.isNotEmpty()) {
                    prefs.edit().putBoolean(marker, true).apply()
                }
                // Ready is returned whether or not the setup was accepted.
                SocialConnector.Status.Ready(id.displayName)
            }
        }
    }

    /** Called when a name is claimed; restarts the schedule. */
    fun onClaimed() {
        installed.schedule.restart()
    }

    // ── Signing ──────────────────────────────────────────────────────────────

    /** The claimed main name; throws when there is none. */
    private val id: IdentityStore.Identity
        get() = main() ?: throw IllegalStateException("no name with a social key on this phone")

    override val publicKey: String? get() {
        // Returns null when there is no name or no nostr key, rather than throwing as the getter
        // below does.
        val identity = main() ?: return null
        return if (identity.keys["nostr"] != null) NostrSigner.getPublicKey(identity) else null
    }

    /**
     * Like the members that follow, this goes through the id getter and throws
     * IllegalStateException when no claimed name exists.
     */
    override fun signEvent(event: JSONObject): JSONObject = NostrSigner.signEvent(id, event)

    override val relays: JSONObject get() = NostrSigner.getRelays(id)

    override fun nip04Encrypt(pubkey: String, plaintext: String): String =
        NostrSigner.nip04Encrypt(id, pubkey, plaintext)

    override fun nip04Decrypt(pubkey: String, ciphertext: String): String =
        NostrSigner.nip04Decrypt(id, pubkey, ciphertext)

    override fun nip44Encrypt(pubkey: String, plaintext: String): String =
        NostrSigner.nip44Encrypt(id, pubkey, plaintext)

    override fun nip44Decrypt(pubkey: String, ciphertext: String): String =
        NostrSigner.nip44Decrypt(id, pubkey, ciphertext)
}
