// Stands in for a device whose network is up when the app starts: the stand-ins (and the test CA the JVM trusts) come first, then WildrootApp's work.
package one.hns.browser.stubs

import android.app.Application
import one.hns.browser.Wildroot

/** Named by robolectric.properties: the app's clients are built after the test CA is trusted. */
class StandInsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        StandIns.start()
        Wildroot.init(this)
    }
}
