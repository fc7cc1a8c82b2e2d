// Starts every stand-in server that the start and the tests use (once per JVM each).
package one.hns.browser.stubs

object StandIns {
    fun start() {
        Dns.start(); WebHost.start()
        Pds.start(); Mastodon.start(); Relays.start()
        SearchEngines.start()
        Registry.start()
        Doh.start(); OpRpc.start(); Gateways.start(); HnsSites.start()
        Pinthis.start()
        Publish.start()
        AppHost.start()
    }
}
