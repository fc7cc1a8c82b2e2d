package one.hns.browser.core.social

import java.util.concurrent.Executors
import org.json.JSONObject
import one.hns.browser.core.identity.CredentialSync
import one.hns.browser.core.identity.HttpTransport
import one.hns.browser.core.identity.IdentityStore

/**
 * Wires the social services to a surface: the surface ops + the periodic
 * connect loop.
 */
object SocialOps {

    class Installed(
        val bsky: BskyAutoConnect,
        val fedi: FediAutoConnect,
        val schedule: ConnectSchedule,
        val publisher: RelayPublisher,
        val setup: NostrSetup,
    ) {
        /** Restore an identity's Bluesky and Mastodon sessions. */
        fun restore(ident: IdentityStore.Identity) {
            // If the Bluesky restore throws, the Mastodon restore does not run.
            bsky.restore(ident); fedi.restore(ident)
        }
    }

    /**
     * Install the auto-connected-account ops on [surface]:
     *  - accounts reports the current `{bsky}`/`{mastodon}` session objects
     *    (handle/did/pds · instance/acct/handle), or null when absent.
     *  - bsky-auto-connect / masto-auto-connect run the connect flow for the
     *    target identity.
     *  - bsky-disconnect / masto-disconnect disconnect the target identity.
     *  - nostr-setup runs the Nostr setup for the target identity with an
     *    optional display name and about text.
     *  - the scheduled tick re-runs both connects for the main identity.
     */
    fun install(
        surface: SocialSurface,
        identities: IdentityStore,
        credentials: CredentialSync,
        transport: HttpTransport,
        registryTransport: HttpTransport,
        wsFactory: RelayPublisher.WebSocketFactory,
        scheduler: ConnectSchedule.Scheduler = ConnectSchedule.executor(Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "social-connect").apply { isDaemon = true } }),
        registryBase: String = "https://app.home.example",
        log: (String) -> Unit = ::println,
    ): Installed {
        // Funnel the signer's diagnostics into the provider log.
        NostrSigner.log = log
        // The surface asks the signer for the relays of a name.
        surface.relayOverrides = { d -> NostrSigner.relaysFor(d) }

        val xrpc = Xrpc(transport)
        val atproto = AtprotoBinder(registryTransport, registryBase)
        val bsky = BskyAutoConnect(identities, credentials, xrpc, atproto, log = log)
        val fedi = FediAutoConnect(identities, credentials, transport, log = log)
        val publisher = RelayPublisher(wsFactory, log = log)
        val setup = NostrSetup(publisher, surface)

        // Each task looks up identities.main() at every tick, so a change of main identity is
        // picked up without reinstalling.
        val schedule = ConnectSchedule(
            scheduler,
            listOf({ bsky.run(identities.main()) }, { fedi.run(identities.main()) }),
            { r -> log("[connect] tick → ${r.joinToString { it?.javaClass?.simpleName ?: "null" }}") },
            log,
        )

        // Each session is read into a local once, so a concurrent sign-out cannot turn it null
        // between the check and its use.
        surface.register("accounts") { _, _ ->
            val b = Sessions.bsky
            val sess = Sessions.fedi
            JSONObject()
                .put("locked", false)
                .put("bsky", if (b == null) JSONObject.NULL
                    else JSONObject().put("handle", b.handle).put("did", b.did).put("pds", b.pds))
                .put("mastodon", if (sess == null) JSONObject.NULL
                    else JSONObject().put("instance", sess.instanceURL)
                        .put("acct", sess.info.optString("acct", ""))
                        .put("handle", "@" + sess.info.optString("acct", "") + "@" + sess.instanceURL))
        }
        // The target may be null when no identity matches and there is no main one; run receives
        // that null.
        surface.register("bsky-auto-connect") { args, _ ->
            val t = targetIdentity(identities, args); bsky.run(t).toJson(t?.name.orEmpty())
        }
        surface.register("masto-auto-connect") { args, _ ->
            val t = targetIdentity(identities, args); fedi.run(t).toJson(t?.name.orEmpty())
        }
        // The reply is an empty object whatever the disconnect did.
        surface.register("bsky-disconnect") { args, _ -> bsky.disconnect(targetIdentity(identities, args)); JSONObject() }
        surface.register("masto-disconnect") { args, _ -> fedi.disconnect(targetIdentity(identities, args)); JSONObject() }
        surface.register("nostr-setup") { args, _ ->
            val t = targetIdentity(identities, args) ?: throw IllegalStateException("no identity to set up")
            // Empty strings become null, so an absent field and "" are treated alike.
            setup.run(
                t,
                args.optString("displayName", "").takeIf { it.isNotEmpty() },
                args.optString("about", "").takeIf { it.isNotEmpty() },
            ).toJson()
        }

        return Installed(bsky, fedi, schedule, publisher, setup)
    }

    /** The identity named by `name` in [args], falling back to the main one. */
    private fun targetIdentity(identities: IdentityStore, args: JSONObject): IdentityStore.Identity? {
        val name = args.optString("name", "").takeIf { it.isNotEmpty() }
        // An unknown name falls back to the main identity rather than failing.
        return (if (name != null) identities.get(name) else null) ?: identities.main()
    }
}
