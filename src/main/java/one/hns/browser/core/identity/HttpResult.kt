package one.hns.browser.core.identity

/** A raw HTTP response. */
data class HttpResult(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())
