/*
 * Sends one HttpRequest through a reconfigured copy of the given OkHttpClient and returns the
 * status, the body bytes and headers keyed by lowercase name.
 */
package one.hns.browser.core.storage

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.BufferedSink
import okio.source

/** [HttpTransport] backed by OkHttp. */
class OkHttpTransport(client: OkHttpClient = OkHttpClient()) : HttpTransport {
    /**
     * Redirects are not followed, so a 3xx response reaches the caller unchanged; zero turns off
     * the write and call timeouts, letting long uploads run.
     */
    private val client = client.newBuilder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    override fun send(request: HttpRequest): HttpResponse {
        val b = Request.Builder().url(request.url)
        for ((k, v) in request.headers) b.header(k, v)
        // Each writeTo opens a fresh stream from hb.source, so isOneShot can be false and OkHttp
        // may replay the body on retry.
        val body: RequestBody? = request.body?.let { hb ->
            object : RequestBody() {
                override fun contentType(): MediaType? =
                    hb.contentType.toMediaTypeOrNull()
                override fun contentLength(): Long = hb.length
                override fun writeTo(sink: BufferedSink) {
                    hb.source.open().use { sink.writeAll(it.source()) }
                }
                override fun isOneShot() = false
            }
        }
        // OkHttp refuses a POST/PUT/PATCH without a body (e.g. the upload finish call): send an empty one.
        b.method(request.method, body ?: if (request.method in setOf("POST", "PUT", "PATCH")) ByteArray(0).toRequestBody() else null)
        client.newCall(b.build()).execute().use { resp ->
            val headers = linkedMapOf<String, String>()
            for (name in resp.headers.names()) {
                // Lowercasing with Locale.ROOT makes lookups case-free; a header sent several
                // times keeps only the value resp.headers returns.
                headers[name.lowercase(Locale.ROOT)] = resp.headers[name].orEmpty()
            }
            // The whole body is read into memory before use closes the response, and a missing
            // body becomes an empty array.
            return HttpResponse(resp.code, resp.body?.bytes() ?: ByteArray(0), headers)
        }
    }
}
