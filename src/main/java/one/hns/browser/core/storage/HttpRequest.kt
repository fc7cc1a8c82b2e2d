/*
 * Holds one request; toString shows only the method and URL, leaving out headers and body.
 */
package one.hns.browser.core.storage

/** A request sent through [HttpTransport]. */
class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: HttpBody? = null,
) {
    override fun toString(): String = "$method $url"
}
