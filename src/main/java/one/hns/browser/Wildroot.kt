package one.hns.browser

import android.content.Context
import android.util.Log
import java.io.File
import okhttp3.OkHttpClient
import one.hns.browser.core.apps.AppStore
import one.hns.browser.core.apps.HandshakeSurface
import one.hns.browser.core.apps.TokenBucket
import one.hns.browser.core.identity.CredentialSync
import one.hns.browser.core.identity.IdentityStore
import one.hns.browser.core.identity.RegistryClient
import one.hns.browser.core.social.SocialOps
import one.hns.browser.core.social.SocialSurface
import one.hns.browser.core.storage.Nip98Signer
import one.hns.browser.core.storage.OkHttpTransport
import one.hns.browser.core.storage.PinthisClient
import one.hns.browser.core.storage.PublishClient
import one.hns.browser.social.AppTabs
import one.hns.browser.social.SocialConnector
import one.hns.browser.social.SocialCore

/**
 * The composition root: one shared instance of each store and service, built once from the
 * Application context by [init] (see [WildrootApp]). The stores cache what they read, so every
 * screen and background thread must share these instances.
 */
object Wildroot {
    lateinit var identities: IdentityStore
        private set
    lateinit var apps: AppStore
        private set
    lateinit var handshake: HandshakeSurface
        private set
    lateinit var http: OkHttpClient
        private set
    lateinit var registry: RegistryClient
        private set
    lateinit var socialCore: SocialCore
        private set
    lateinit var appTabs: AppTabs
        private set
    lateinit var socialConnector: SocialConnector
        private set
    private lateinit var storage: OkHttpTransport

    /** Builds everything once; later calls do nothing. */
    @Synchronized
    fun init(context: Context) {
        if (::identities.isInitialized) return
        val app = context.applicationContext
        identities = IdentityStore(File(app.filesDir, "identities.json"), IdentityStore.PlainSealer)
        apps = AppStore(File(app.filesDir, "apps.json"))
        handshake = HandshakeSurface(apps, identities, TokenBucket(), "wildroot-android", log = { Log.i("HnsApps", it) })
        http = OkHttpClient()
        storage = OkHttpTransport(http)
        val transport = OkHttpIdentityTransport(http)
        registry = RegistryClient(transport = transport)
        val log: (String) -> Unit = { Log.i("HnsSocial", it) }
        val installed = SocialOps.install(
            surface = SocialSurface(identities, log),
            identities = identities,
            credentials = CredentialSync(identities, registry),
            transport = transport,
            registryTransport = transport,
            wsFactory = OkHttpWebSockets(http),
            log = log,
        )
        socialCore = SocialCore(identities, installed, app.getSharedPreferences("settings", Context.MODE_PRIVATE))
        appTabs = AppTabs(app, socialCore)
        socialConnector = SocialConnector()
        // Saved sessions come back before the first frame; an unreadable store restores nothing.
        try { identities.main()?.let { installed.restore(it) } } catch (e: Exception) { log("[restore] $e") }
        installed.schedule.start()
    }

    /** The storage client, signed by [identity]'s key. */
    fun pinthisFor(identity: IdentityStore.Identity) =
        PinthisClient(PinthisClient.DEFAULT_ORIGIN, storage, Nip98Signer(identity.secretKey))

    /** The publish client, signed by [identity]'s key, naming the same storage origin. */
    fun publishFor(identity: IdentityStore.Identity) =
        PublishClient(PublishClient.DEFAULT_BASE, storage, Nip98Signer(identity.secretKey), PinthisClient.DEFAULT_ORIGIN)
}
