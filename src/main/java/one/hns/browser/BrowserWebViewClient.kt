/*
 * Routes a tab's navigations by URL scheme: http and https load in place after the activity arms
 * its relays. The hns, ipfs, ipns, ar and wildroot schemes are consumed and handed to the
 * activity's own navigators on the UI thread, and every other scheme is blocked. Resource loads,
 * page start and finish, main-frame errors and history updates are forwarded with the tab, while
 * TLS errors cancel the load.
 */
package one.hns.browser

import android.graphics.Bitmap
import android.net.http.SslError
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import one.hns.browser.core.Route

class BrowserWebViewClient(
    private val activity: MainActivity,
    private val tab: Tab,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // The scheme is lowercased so "HTTPS" matches too; a URL with no scheme falls through to
        // the blocking branch.
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> {
                // Arm the relays for this navigation, then let the WebView load it.
                activity.armRelays(view, uri.toString())
                // Returning false lets the WebView load the URL itself; the other branches return
                // true to say this client handled it.
                false
            }
            "hns" -> { activity.runOnUiThread { activity.navigateHns(tab, uri.toString()) }; true }
            "ipfs", "ipns" -> {
                val r = activity.classifier.classify(uri.toString())
                // If the URL does not classify as an IPFS route, nothing is opened, yet the
                // navigation is still consumed, so the current page stays.
                if (r is Route.Ipfs) activity.runOnUiThread { activity.navigateIpfs(tab, r) }
                true
            }
            "ar" -> {
                val r = activity.classifier.classify(uri.toString())
                if (r is Route.Arweave) activity.runOnUiThread { activity.navigateArweave(tab, r) }
                true
            }
            "wildroot" -> { activity.runOnUiThread { activity.openInternal(uri.host) }; true }
            else -> {
                // Both a null scheme and an unknown one end up here.
                Log.w(TAG, "blocked navigation to scheme '${uri.scheme}'")
                true // never let the WebView attempt to launch other apps
            }
        }
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        activity.interceptRequest(tab, request)

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) =
        activity.onPageStarted(tab, url)

    override fun onPageFinished(view: WebView, url: String) =
        activity.onPageFinished(tab, url)

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only failures of the top-level document are reported; failed subresources such as images
        // are ignored.
        if (request.isForMainFrame) {
            activity.onPageError(tab, request.url.toString(), error.description?.toString() ?: "load error")
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cancel unconditionally.
        Log.w(TAG, "SSL error on ${error.url}: ${error.primaryError} — cancelled")
        // Cancelling aborts the load; no way to proceed past the certificate problem is offered.
        handler.cancel()
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        // isReload is ignored, so reloads notify the activity as well.
        activity.onNavHistoryChanged(tab)
    }

    companion object {
        private const val TAG = "HnsBrowser"
    }
}
