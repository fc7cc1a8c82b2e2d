// Stands in for the device's installed CA certificates: the test CA is trusted before the first Application builds the app's HTTP clients.
package one.hns.browser.stubs

import org.robolectric.annotation.Config
import org.robolectric.pluginapi.config.GlobalConfigProvider

/** Robolectric reads the global config once, before any test's Application: the JVM trusts the test CA from then on. */
class TrustFirst : GlobalConfigProvider {
    override fun get(): Config { TestCa.certificate; return Config.Builder.defaults().build() }
}
