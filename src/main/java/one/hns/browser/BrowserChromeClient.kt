/*
 * Forwards one tab's WebView progress, title and favicon events to MainActivity tagged with that
 * tab, and refuses every geolocation or device permission a page asks for.
 */
package one.hns.browser

import android.graphics.Bitmap
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

class BrowserChromeClient(
    private val activity: MainActivity,
    private val tab: Tab,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        activity.onProgress(tab, newProgress)
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        // A missing title is passed on as an empty string, so the activity always receives a
        // non-null value.
        activity.onTitle(tab, title ?: "")
    }

    override fun onReceivedIcon(view: WebView, icon: Bitmap?) {
        activity.onFavicon(tab, icon)
    }

    // Deny all sensors/permissions page scripts might request.
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        // The second false means the refusal is not remembered, so the origin is asked again next
        // time and refused again.
        callback.invoke(origin, false, false)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        request.deny()
    }
}
