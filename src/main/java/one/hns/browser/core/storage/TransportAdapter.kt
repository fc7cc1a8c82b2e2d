package one.hns.browser.core.storage

/**
 * Adapts the identity HttpTransport (method, url, headers, body) to the storage
 * [HttpTransport]. The request's headers are copied and, when there is a body,
 * its content type is set as `Content-Type`, replacing any header of that name.
 */
fun one.hns.browser.core.identity.HttpTransport.asStorageTransport(): HttpTransport = HttpTransport { req ->
    val hdrs = LinkedHashMap(req.headers)
    // Set after the headers are copied, so the body's type replaces a caller's Content-Type of the
    // same spelling.
    req.body?.let { hdrs["Content-Type"] = it.contentType }
    // The body is read fully into a byte array first; a read failure surfaces as IOException.
    val resp = request(
        req.method,
        req.url,
        hdrs,
        req.body?.bytes(),
    )
    HttpResponse(resp.status, resp.body, resp.headers)
}
