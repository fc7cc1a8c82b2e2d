// Stands in for the device's download service (DownloadManager): enqueue fetches the request's URI, with its headers, into its destination; query answers each download's state.
package one.hns.browser.stubs

import android.app.DownloadManager
import android.net.Uri
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.io.File

/** Robolectric's shadow keeps the requests and answers query from their states; this one carries each request out. */
@Implements(DownloadManager::class)
class ShadowDownloadManager : org.robolectric.shadows.ShadowDownloadManager() {
    @Implementation override fun enqueue(request: DownloadManager.Request): Long {
        val id = super.enqueue(request)
        val r = Shadow.extract<ShadowRequest>(request)
        r.status = DownloadManager.STATUS_RUNNING
        Thread({
            val file = File(r.destination.path!!)
            val call = Request.Builder().url(r.uri.toString()).apply { r.requestHeaders.forEach { header(it.first, it.second) } }.build()
            r.status = runCatching {
                http.newCall(call).execute().use { res ->
                    check(res.isSuccessful) { "HTTP ${res.code}" }
                    file.parentFile?.mkdirs()
                    file.outputStream().use { res.body!!.byteStream().copyTo(it) }
                }
                r.totalSize = file.length()
                DownloadManager.STATUS_SUCCESSFUL
            }.getOrDefault(DownloadManager.STATUS_FAILED)
        }, "download-$id").apply { isDaemon = true; start() }
        return id
    }

    /** The finished file, or null while it is not there. */
    @Implementation fun getUriForDownloadedFile(id: Long): Uri? = getRequest(id)?.let { Shadow.extract<ShadowRequest>(it) }
        ?.takeIf { it.status == DownloadManager.STATUS_SUCCESSFUL }?.destination

    private companion object { val http by lazy { OkHttpClient() } }
}
