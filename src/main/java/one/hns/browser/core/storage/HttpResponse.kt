/*
 * Holds the status, raw body and headers; text decodes the body as UTF-8 on each access.
 */
package one.hns.browser.core.storage

class HttpResponse(
    val status: Int,
    val body: ByteArray,
    val headers: Map<String, String> = emptyMap(),
) {
    val text: String get() = String(body)
}
