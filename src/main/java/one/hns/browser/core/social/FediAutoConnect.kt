/*
 * Turns the fediverse credential on a claimed identity into a live session. run takes the stored
 * credential, or fetches a fresh one when it is not "ready", and verify then calls
 * verify_credentials on each candidate host in turn. The first host that answers with an account
 * goes to connected, which sets Sessions.fedi and persists a row. If the last host refuses with
 * 401, the deposit is re-fetched once and the whole walk repeats. restore rebuilds Sessions.fedi
 * from the persisted "fediverse-session" record without network, and disconnect and reconnect flip
 * that record's state, which run checks first.
 */
package one.hns.browser.core.social

import java.io.IOException
import one.hns.browser.core.identity.CredentialSync
import one.hns.browser.core.identity.HttpTransport
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.identity.ServiceCredential
import org.json.JSONException
import org.json.JSONObject

/**
 * Connects a claimed identity's fediverse account from the credential the worker deposited.
 *
 * [Outcome] folds every way that attempt can end — connected, pending, stale capture,
 * skipped, or a transport failure — into a value. Only a token that the instance confirms
 * with an account is attached as a session.
 */
class FediAutoConnect(
    private val store: IdentityStore,
    private val credentials: CredentialSync,
    private val transport: HttpTransport,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    private val log: (String) -> Unit = { println(it) },
) {
    /** How one attempt ended. */
    sealed class Outcome {
        object NoIdentity : Outcome()
        data class Skipped(val reason: String) : Outcome()
        object Pending : Outcome()
        object Stale : Outcome()
        data class Ready(val handle: String, val instance: String) : Outcome()
        data class Unreachable(val message: String) : Outcome()

        /**
         * Skipped yields only a "skipped" key and NoIdentity only "state", so neither carries the
         * name; Ready adds handle and instance, and Unreachable adds error.
         */
        @Throws(JSONException::class)
        fun toJson(name: String): JSONObject = when (this) {
            is Ready -> JSONObject().put("state", "ready").put("name", name)
                .put("handle", handle).put("instance", instance)
            is Pending -> JSONObject().put("state", "pending").put("name", name)
            is Stale -> JSONObject().put("state", "stale").put("name", name)
            is NoIdentity -> JSONObject().put("state", "no-identity")
            is Unreachable -> JSONObject().put("state", "unreachable").put("name", name)
                .put("error", message)
            is Skipped -> JSONObject().put("skipped", reason)
        }
    }

    /** Restores a remembered connection without any network work. */
    fun restore(identity: IdentityStore.Identity?): Boolean {
        // Sessions.fedi is assigned only when both the record and its decoded session exist, so a
        // failed restore leaves the current session as it was.
        identity ?: return false
        val record = PersistedSessions.get(identity, "fediverse-session") ?: return false
        Sessions.fedi = PersistedSessions.fediOf(record) ?: return false
        return true
    }

    fun run(identity: IdentityStore.Identity?): Outcome {
        // An identity that exists but is unclaimed ends the same way as no identity.
        if (identity == null || !identity.claimed) {
            return Outcome.NoIdentity
        }
        val name = identity.name
        // The disconnect check comes before any fetch, so a disconnected identity causes no
        // network traffic.
        if (PersistedSessions.isDisconnected(identity, "fediverse-session")) {
            return Outcome.Skipped("disconnected")
        }
        // The stored credential is used only when its status is "ready"; a missing one or any
        // other status is fetched again.
        var credential: ServiceCredential? = identity.credentials["fediverse"]
        if (credential?.status != "ready") {
            credential = credentials.fetch(identity, "fediverse")
        }
        // At most one deposit re-fetch, after a first 401; a second rejection is final.
        var rejected: Refusal? = null
        var attempt = 0
        while (attempt < 2) {
            val cred = credential!!
            // Any status other than pending, stale or ready is reported as unreachable, using the
            // credential's note when it has one.
            when (cred.status) {
                "pending" -> return Outcome.Pending
                "stale" -> return Outcome.Stale
                "ready" -> {}
                else ->
                    return Outcome.Unreachable(cred.note ?: "the registry could not be reached")
            }
            // A missing token is sent as an empty bearer value.
            val token = cred.fields["token"] ?: ""
            var refusal: Refusal? = null
            // Any exception from verify becomes Unreachable with its message, including the "names
            // no instance" error.
            val verified = try {
                verify(name, cred, token) { refusal = it }
            } catch (e: Exception) {
                return Outcome.Unreachable(e.message ?: e.toString())
            }
            if (verified != null) {
                return connected(identity, cred, verified)
            }
            // onRefusal fires for each refused host, so refusal holds only the last host's
            // refusal. With hosts a then b, a 403 from a and a 401 from b triggers the retry,
            // while a 401 from a and a 404 from b does not.
            rejected = refusal
            if (attempt == 0 && refusal?.status == 401) {
                log("[fedi] token for $name refused (401); re-fetching the deposit once")
                credential = credentials.fetch(identity, "fediverse")
                attempt++
                continue
            }
            break
        }
        // The last refusal's message is reported, or a generic one when no refusal was recorded.
        return Outcome.Unreachable(rejected?.message ?: "the server did not confirm the account")
    }

    fun disconnect(identity: IdentityStore.Identity?) {
        // The in-memory session is cleared even for a null identity; the persisted state changes
        // only when an identity is given.
        Sessions.fedi = null
        identity?.let { PersistedSessions.disconnect(store, it, "fediverse-session", clock()) }
    }

    fun reconnect(identity: IdentityStore.Identity?) {
        identity?.let { PersistedSessions.reconnect(store, it, "fediverse-session") }
    }

    /**
     * Instances the stored credential points at, in order: the "instance" field, the "host"
     * field, then the handle's domain. Duplicates and empty hosts are dropped.
     */
    fun candidateHosts(cred: ServiceCredential): List<String> = buildList {
        fun add(raw: String?) {
            raw ?: return
            // Hosts are lowercased before the duplicate check, so "Example.social" and
            // "example.social" count once; values hostOf rejects are dropped.
            val host = PersistedSessions.hostOf(raw)?.lowercase() ?: return
            if (host.isNotEmpty() && host !in this) this.add(host)
        }
        add(cred.fields["instance"])
        add(cred.fields["host"])
        val handle = cred.fields["handle"]
        if (handle != null && handle.count { it == '@' } >= 1) {
            add(handle.substringAfterLast('@'))
        }
    }

    /** The status and message of a verify refusal. */
    private class Refusal(val status: Int, val message: String)

    // The host that confirmed the token, with its parsed account reply.
    private class Verified(val host: String, val info: JSONObject)

    /**
     * Walks the candidates until one answers with an account. Every refusal is reported to
     * [onRefusal]; an account found on a later candidate is logged with both hosts.
     */
    @Throws(IOException::class)
    private fun verify(
        name: String,
        cred: ServiceCredential,
        token: String,
        onRefusal: (Refusal) -> Unit,
    ): Verified? {
        val candidates = candidateHosts(cred)
        if (candidates.isEmpty()) {
            throw IllegalStateException("the credential names no instance")
        }
        for ((i, host) in candidates.withIndex()) {
            val res = transport.request(
                "GET",
                "https://$host/api/v1/accounts/verify_credentials",
                linkedMapOf(
                    "Accept" to "application/json",
                    "Authorization" to "Bearer $token",
                ),
                null,
            )
            // A body that is not JSON becomes an empty object, so it has no id and is treated as a
            // refusal.
            val info = runCatching { JSONObject(String(res.body, Charsets.UTF_8)) }
                .getOrDefault(JSONObject())
            // Both a 2xx status and a non-empty account id are needed to accept a host.
            if (res.status in 200..299 && info.optString("id", "").isNotEmpty()) {
                if (i > 0) {
                    log("[fedi] credential for $name names ${candidates[0]} but the account lives on $host (worker instance bug) — using $host")
                }
                return Verified(host, info)
            }
            // The server's "error" text is preferred, e.g. falling back to "the server answered
            // 404".
            val message = info.optString("error", "").ifEmpty { "the server answered ${res.status}" }
            onRefusal(Refusal(res.status, message))
            if (i + 1 < candidates.size) {
                log("[fedi] verify_credentials on $host for $name failed (${res.status}); trying ${candidates[i + 1]}")
            }
        }
        /**
         * Reached only when every candidate refused; transport failures propagate to run instead.
         */
        return null
    }

    private fun connected(
        identity: IdentityStore.Identity,
        cred: ServiceCredential,
        v: Verified,
    ): Outcome {
        val token = cred.fields["token"] ?: ""
        val clientId = cred.fields["clientId"] ?: ""
        val clientSecret = cred.fields["clientSecret"] ?: ""
        val session = Sessions.Fedi(v.host, token, clientId, clientSecret, v.info)
        val handle = cred.fields["handle"].takeUnless { it.isNullOrEmpty() }
            ?: "@${v.info.optString("acct", "")}@${v.host}"
        // The live session is set before the row is persisted, so restore later reads the same
        // session the user already has.
        Sessions.fedi = session
        PersistedSessions.put(
            store, identity,
            PersistedSessions.fediRow(session, handle, clock()),
        )
        return Outcome.Ready(handle, v.host)
    }
}
