package one.hns.browser.net

/** The head of an HTTP/1.1 request: method, target and headers. */
class RequestHead(val method: String, val target: String, val headers: Map<String, String>)
