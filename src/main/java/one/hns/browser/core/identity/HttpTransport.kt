package one.hns.browser.core.identity

import java.io.IOException

/**
 * The seam between the identity logic and a network.
 */
fun interface HttpTransport {
    /**
     * Declared so Java callers must handle an IOException from a failed request.
     */
    @Throws(IOException::class)
    fun request(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpResult
}
