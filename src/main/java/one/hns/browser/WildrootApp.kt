package one.hns.browser

import android.app.Application

/** Builds [Wildroot] before any screen or background thread reads it. */
class WildrootApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Wildroot.init(this)
    }
}
