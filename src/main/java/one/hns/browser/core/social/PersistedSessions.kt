package one.hns.browser.core.social

import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.identity.IdentityStore.Identity
import one.hns.browser.core.identity.ServiceCredential

import org.json.JSONObject

/**
 * Service sign-in sessions, stored per name as credentials on the identity in IdentityStore.
 */
object PersistedSessions {

    const val BLUESKY = "bluesky-session"
    const val FEDIVERSE = "fediverse-session"
    const val DISCONNECTED = "disconnected"

    /** The credential, only when usable (status ready). */
    fun get(identity: Identity, kind: String): ServiceCredential? {
        val c = identity.credentials[kind] ?: return null
        // Any status other than ready, including disconnected, reads as no session.
        return c.takeIf { it.status == "ready" }
    }

    /** True when the credential of this kind is marked disconnected. */
    fun isDisconnected(identity: Identity, kind: String): Boolean =
        identity.credentials[kind]?.status == DISCONNECTED

    /** Store a credential on the name (re-read fresh so concurrent stores don't clobber). */
    fun put(store: IdentityStore, identity: Identity, cred: ServiceCredential): Identity {
        // A name removed meanwhile (its connect still running) stays removed.
        val fresh = store.get(identity.name) ?: return identity
        // A credential of the same kind is replaced, not merged.
        val next = fresh.copy(credentials = fresh.credentials + (cred.kind to cred))
        store.put(next)
        return next
    }

    /** Explicit Disconnect: keep the row, mark it disconnected. */
    fun disconnect(store: IdentityStore, identity: Identity, kind: String, now: Long): Identity =
        put(store, identity, ServiceCredential(kind, DISCONNECTED, createdAt = now))

    /** Drop a disconnected marker for this kind; other statuses are left alone. */
    fun reconnect(store: IdentityStore, identity: Identity, kind: String) {
        val fresh = store.get(identity.name) ?: identity
        // Nothing is removed unless the stored row is the disconnected marker, so a ready session
        // survives a stray reconnect.
        if (fresh.credentials[kind]?.status != DISCONNECTED) return
        store.put(fresh.copy(credentials = fresh.credentials - kind))
    }

    // ── Credential rows and their reverse ──

    fun bskyRow(session: Xrpc.Session, handle: String, now: Long) = ServiceCredential(
        kind = BLUESKY, status = "ready", createdAt = now,
        fields = linkedMapOf(
            "handle" to handle, "did" to session.did, "pds" to session.pds,
            "accessJwt" to session.accessJwt, "refreshJwt" to session.refreshJwt,
        ),
    )

    fun bskyOf(cred: ServiceCredential): Sessions.Bsky? {
        // handle, did and pds are required; missing tokens become empty strings rather than
        // failing the read.
        val handle = cred.fields["handle"] ?: return null
        val did = cred.fields["did"] ?: return null
        val pds = cred.fields["pds"] ?: return null
        return Sessions.Bsky(
            handle = handle,
            did = did,
            pds = hostOf(pds),
            accessJwt = cred.fields["accessJwt"].orEmpty(),
            refreshJwt = cred.fields["refreshJwt"].orEmpty(),
        )
    }

    /**
     * info is stored as its JSON text and parsed back by fediOf.
     */
    fun fediRow(fedi: Sessions.Fedi, handle: String, now: Long) = ServiceCredential(
        kind = FEDIVERSE, status = "ready", createdAt = now,
        fields = linkedMapOf(
            "instanceURL" to fedi.instanceURL, "accessToken" to fedi.accessToken,
            "clientId" to fedi.clientId, "clientSecret" to fedi.clientSecret,
            "handle" to handle, "info" to fedi.info.toString(),
        ),
    )

    fun fediOf(cred: ServiceCredential): Sessions.Fedi? {
        val instance = cred.fields["instanceURL"] ?: return null
        // instanceURL and accessToken are required; client id and secret default to empty.
        val token = cred.fields["accessToken"] ?: return null
        // Unparsable info yields an empty object, so a damaged field doesn't lose the session.
        val info = try { JSONObject(cred.fields["info"] ?: "{}") } catch (_: Exception) { JSONObject() }
        return Sessions.Fedi(
            instanceURL = instance,
            accessToken = token,
            clientId = cred.fields["clientId"].orEmpty(),
            clientSecret = cred.fields["clientSecret"].orEmpty(),
            info = info,
        )
    }

    /** Strips the scheme, trailing slashes and any path, leaving the host. */
    fun hostOf(urlOrHost: String): String =
        urlOrHost.trim()
            .removePrefix("https://").removePrefix("http://")
            .trimEnd('/')
            .substringBefore('/')
}
